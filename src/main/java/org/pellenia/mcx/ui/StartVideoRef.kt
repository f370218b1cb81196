/*
 * Passes the given group URI straight through to McxViewModel.startVideo.
 */
package org.pellenia.mcx.ui

internal class StartVideoRef(private val viewModel: McxViewModel) : (String) -> Unit {
    override fun invoke(groupUri: String) = viewModel.startVideo(groupUri)
}
