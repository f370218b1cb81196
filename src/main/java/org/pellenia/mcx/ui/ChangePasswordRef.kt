/*
 * Forwards the current, new and repeated password, keeping that argument order, to
 * McxViewModel.changePassword.
 */
package org.pellenia.mcx.ui

internal class ChangePasswordRef(private val viewModel: McxViewModel) : (String, String, String) -> Unit {
    override fun invoke(current: String, new: String, repeat: String) = viewModel.changePassword(current, new, repeat)
}
