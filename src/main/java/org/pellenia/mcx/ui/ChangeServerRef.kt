/*
 * Calls McxViewModel.changeServer each time this no-argument function object runs.
 */
package org.pellenia.mcx.ui

internal class ChangeServerRef(private val viewModel: McxViewModel) : () -> Unit {
    override fun invoke() = viewModel.changeServer()
}
