/*
 * Calls McxViewModel.cancelRenewal whenever this no-argument function object is invoked.
 */
package org.pellenia.mcx.ui

internal class CancelRenewalRef(private val viewModel: McxViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelRenewal()
}
