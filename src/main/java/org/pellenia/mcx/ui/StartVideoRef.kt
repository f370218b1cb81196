/*
 * Passes the given video id string straight through to McxViewModel.startVideo.
 */
package org.pellenia.mcx.ui

internal class StartVideoRef(private val viewModel: McxViewModel) : (String) -> Unit {
    override fun invoke(videoId: String) = viewModel.startVideo(videoId)
}
