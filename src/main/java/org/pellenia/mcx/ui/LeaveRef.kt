/*
 * Calls McxViewModel.leave whenever this no-argument function object is invoked.
 */
package org.pellenia.mcx.ui

internal class LeaveRef(private val viewModel: McxViewModel) : () -> Unit {
    override fun invoke() = viewModel.leave()
}
