/*
 * Forwards the thread string it receives unchanged to McxViewModel.openThread.
 */
package org.pellenia.mcx.ui

internal class OpenThreadRef(private val viewModel: McxViewModel) : (String) -> Unit {
    override fun invoke(thread: String) = viewModel.openThread(thread)
}
