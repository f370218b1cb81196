/*
 * Adapts dismissAlert into a two-string function, keeping the argument order: group URI, then sender.
 */
package org.pellenia.mcx.ui

internal class DismissAlert(private val receiver: McxViewModel) : (String, String) -> Unit {
    override fun invoke(groupUri: String, from: String) {
        receiver.dismissAlert(groupUri, from)
    }
}
