/*
 * Calls McxViewModel.closePasswordChange whenever this no-argument function object is invoked.
 */
package org.pellenia.mcx.ui

internal class ClosePasswordChangeRef(private val viewModel: McxViewModel) : () -> Unit {
    override fun invoke() = viewModel.closePasswordChange()
}
