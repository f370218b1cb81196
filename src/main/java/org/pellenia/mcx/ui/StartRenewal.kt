/*
 * Wraps startRenewal as a () -> Unit, so callers hold a plain function rather than the view model.
 */
package org.pellenia.mcx.ui

internal class StartRenewal(private val receiver: McxViewModel) : () -> Unit {
    override fun invoke() {
        receiver.startRenewal()
    }
}
