/*
 * Calls McxViewModel.leaveVideo whenever this no-argument function object is invoked.
 */
package org.pellenia.mcx.ui

internal class LeaveVideoRef(private val viewModel: McxViewModel) : () -> Unit {
    override fun invoke() = viewModel.leaveVideo()
}
