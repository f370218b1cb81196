/*
 * Passes the setup code it receives straight through to McxViewModel.connect.
 */
package org.pellenia.mcx.ui

internal class ConnectRef(private val viewModel: McxViewModel) : (String) -> Unit {
    override fun invoke(code: String) = viewModel.connect(code)
}
