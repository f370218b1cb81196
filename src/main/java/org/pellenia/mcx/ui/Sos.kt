/*
 * Exposes sos as a () -> Unit; each invocation reaches the view model, so repeated calls are
 * repeated requests.
 */
package org.pellenia.mcx.ui

internal class Sos(private val receiver: McxViewModel) : () -> Unit {
    override fun invoke() {
        receiver.sos()
    }
}
