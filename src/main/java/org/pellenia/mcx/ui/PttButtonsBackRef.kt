/*
 * Calls McxViewModel.pttButtonsBack whenever this no-argument function object is invoked.
 */
package org.pellenia.mcx.ui

internal class PttButtonsBackRef(private val viewModel: McxViewModel) : () -> Unit {
    override fun invoke() = viewModel.pttButtonsBack()
}
