/*
 * Forwards the Boolean argument unchanged to McxViewModel.transmitVideo on each call.
 */
package org.pellenia.mcx.ui

internal class TransmitVideoRef(private val viewModel: McxViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.transmitVideo(enabled)
}
