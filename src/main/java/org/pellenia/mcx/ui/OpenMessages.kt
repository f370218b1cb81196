/*
 * Exposes openMessages as a () -> Unit that calls the view model on every invocation.
 */
package org.pellenia.mcx.ui

internal class OpenMessages(private val receiver: McxViewModel) : () -> Unit {
    override fun invoke() {
        receiver.openMessages()
    }
}
