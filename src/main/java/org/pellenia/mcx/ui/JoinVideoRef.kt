/*
 * Forwards the video id string it receives to McxViewModel.joinVideo unchanged.
 */
package org.pellenia.mcx.ui

internal class JoinVideoRef(private val viewModel: McxViewModel) : (String) -> Unit {
    override fun invoke(videoId: String) = viewModel.joinVideo(videoId)
}
