/*
 * Function object that calls McxViewModel.videoBack each time it is invoked.
 */
package org.pellenia.mcx.ui

internal class VideoBackRef(private val viewModel: McxViewModel) : () -> Unit {
    override fun invoke() = viewModel.videoBack()
}
