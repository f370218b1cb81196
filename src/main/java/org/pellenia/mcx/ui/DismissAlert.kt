/*
 * Adapts dismissAlert into a two-string function, keeping the argument order: first, then second.
 */
package org.pellenia.mcx.ui

internal class DismissAlert(private val receiver: McxViewModel) : (String, String) -> Unit {
    override fun invoke(first: String, second: String) {
        receiver.dismissAlert(first, second)
    }
}
