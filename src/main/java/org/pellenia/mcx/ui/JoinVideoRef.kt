/*
 * Forwards the group URI it receives to McxViewModel.joinVideo unchanged.
 */
package org.pellenia.mcx.ui

internal class JoinVideoRef(private val viewModel: McxViewModel) : (String) -> Unit {
    override fun invoke(groupUri: String) = viewModel.joinVideo(groupUri)
}
