/*
 * Calls McxViewModel.setupBack each time this no-argument function object runs.
 */
package org.pellenia.mcx.ui

internal class SetupBackRef(private val viewModel: McxViewModel) : () -> Unit {
    override fun invoke() = viewModel.setupBack()
}
