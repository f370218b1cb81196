/*
 * Calls McxViewModel.messagesBack whenever this no-argument function object is invoked.
 */
package org.pellenia.mcx.ui

internal class MessagesBackRef(private val viewModel: McxViewModel) : () -> Unit {
    override fun invoke() = viewModel.messagesBack()
}
