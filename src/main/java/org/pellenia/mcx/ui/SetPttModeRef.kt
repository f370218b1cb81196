/*
 * Wraps McxViewModel.setPttMode as a function object that forwards each PttMode.
 */
package org.pellenia.mcx.ui

import org.pellenia.mcx.android.PttMode

internal class SetPttModeRef(private val viewModel: McxViewModel) : (PttMode) -> Unit {
    override fun invoke(mode: PttMode) = viewModel.setPttMode(mode)
}
