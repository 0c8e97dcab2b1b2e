/*
 * Maps every item to null, so all items share one content type.
 */
package it.selvitro.skipper.ui

object SkipperConversationScreenNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?) : Nothing? = null
}
