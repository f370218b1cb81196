/*
 * Passes the name string it receives straight through to McxViewModel.connect.
 */
package org.pellenia.mcx.ui

internal class ConnectRef(private val viewModel: McxViewModel) : (String) -> Unit {
    override fun invoke(name: String) = viewModel.connect(name)
}
