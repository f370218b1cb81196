/*
 * Wraps McxViewModel.removePttKey as an (Int) -> Unit function object, forwarding each key.
 */
package org.pellenia.mcx.ui

internal class RemovePttKeyRef(private val viewModel: McxViewModel) : (Int) -> Unit {
    override fun invoke(key: Int) = viewModel.removePttKey(key)
}
