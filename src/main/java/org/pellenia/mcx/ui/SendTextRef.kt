/*
 * Passes the text string given to each call to McxViewModel.sendText.
 */
package org.pellenia.mcx.ui

internal class SendTextRef(private val viewModel: McxViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.sendText(text)
}
