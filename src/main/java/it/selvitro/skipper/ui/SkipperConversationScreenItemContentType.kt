/*
 * Looks up items at the index and applies contentType to that item.
 */
package it.selvitro.skipper.ui

class SkipperConversationScreenItemContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(it: Int) : Any? = contentType(this.items.get(it))
}
