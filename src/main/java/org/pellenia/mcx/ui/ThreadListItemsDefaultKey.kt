/*
 * Key function that yields null for any thread item, meaning no key.
 */
package org.pellenia.mcx.ui

object ThreadListItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
