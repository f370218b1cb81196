/*
 * Calls McxViewModel.flipCamera each time this no-argument function object runs.
 */
package org.pellenia.mcx.ui

internal class FlipCameraRef(private val viewModel: McxViewModel) : () -> Unit {
    override fun invoke() = viewModel.flipCamera()
}
