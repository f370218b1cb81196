/*
 * Maps a list index to the key computed from that item.
 */
package org.pellenia.mcx.ui

class ConversationItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])
}
