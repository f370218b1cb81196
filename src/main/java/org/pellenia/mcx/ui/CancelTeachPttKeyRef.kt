/*
 * Forwards each no-argument invocation to McxViewModel.cancelTeachPttKey on the held view model.
 */
package org.pellenia.mcx.ui

internal class CancelTeachPttKeyRef(private val viewModel: McxViewModel) : () -> Unit {
    override fun invoke() = viewModel.cancelTeachPttKey()
}
