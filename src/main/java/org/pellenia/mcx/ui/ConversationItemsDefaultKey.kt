/*
 * Key function that gives null for every item, so no explicit key.
 */
package org.pellenia.mcx.ui

object ConversationItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
