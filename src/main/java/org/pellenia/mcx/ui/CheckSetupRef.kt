/*
 * Passes the server string it is called with to McxViewModel.checkSetup.
 */
package org.pellenia.mcx.ui

internal class CheckSetupRef(private val viewModel: McxViewModel) : (String) -> Unit {
    override fun invoke(server: String) = viewModel.checkSetup(server)
}
