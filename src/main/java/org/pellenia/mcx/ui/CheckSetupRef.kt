/*
 * Passes the setup code it is called with to McxViewModel.checkSetup.
 */
package org.pellenia.mcx.ui

internal class CheckSetupRef(private val viewModel: McxViewModel) : (String) -> Unit {
    override fun invoke(code: String) = viewModel.checkSetup(code)
}
