/*
 * Exposes openPttButtons as a () -> Unit, forwarding every call to the held view model.
 */
package org.pellenia.mcx.ui

internal class OpenPttButtons(private val receiver: McxViewModel) : () -> Unit {
    override fun invoke() {
        receiver.openPttButtons()
    }
}
