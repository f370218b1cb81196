/*
 * Calls McxViewModel.teachPttKey each time this no-argument function object runs.
 */
package org.pellenia.mcx.ui

internal class TeachPttKeyRef(private val viewModel: McxViewModel) : () -> Unit {
    override fun invoke() = viewModel.teachPttKey()
}
