/*
 * Passes each Boolean it is invoked with straight to McxViewModel.setPttMediaButton.
 */
package org.pellenia.mcx.ui

internal class SetPttMediaButtonRef(private val viewModel: McxViewModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setPttMediaButton(enabled)
}
