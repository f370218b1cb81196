/*
 * Forwards server, username and new password, keeping that argument order, to
 * McxViewModel.changePassword.
 */
package org.pellenia.mcx.ui

internal class ChangePasswordRef(private val viewModel: McxViewModel) : (String, String, String) -> Unit {
    override fun invoke(server: String, username: String, newPassword: String) = viewModel.changePassword(server, username, newPassword)
}
