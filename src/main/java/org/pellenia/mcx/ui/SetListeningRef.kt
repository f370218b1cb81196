/*
 * Forwards a channel string and listen flag, in that order, to McxViewModel.setListening.
 */
package org.pellenia.mcx.ui

internal class SetListeningRef(private val viewModel: McxViewModel) : (String, Boolean) -> Unit {
    override fun invoke(channel: String, listen: Boolean) = viewModel.setListening(channel, listen)
}
