/*
 * Wraps select as a (String) -> Unit, handing the value to the view model exactly as received.
 */
package org.pellenia.mcx.ui

internal class Select(private val receiver: McxViewModel) : (String) -> Unit {
    override fun invoke(groupUri: String) {
        receiver.select(groupUri)
    }
}
