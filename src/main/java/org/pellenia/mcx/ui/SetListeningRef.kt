/*
 * Forwards a group URI and listen flag, in that order, to McxViewModel.setListening.
 */
package org.pellenia.mcx.ui

internal class SetListeningRef(private val viewModel: McxViewModel) : (String, Boolean) -> Unit {
    override fun invoke(groupUri: String, listen: Boolean) = viewModel.setListening(groupUri, listen)
}
