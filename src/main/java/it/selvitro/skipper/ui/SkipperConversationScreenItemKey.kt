/*
 * Looks up items at the index and applies key to that item.
 */
package it.selvitro.skipper.ui

class SkipperConversationScreenItemKey(val key: (Any?) -> Any, val items: List<Any?>) : Function1<Int, Any> {
    override fun invoke(it: Int) : Any = key(this.items.get(it))
}
