/*
 * Forwards username then password, in that order, to McxViewModel.signIn.
 */
package org.pellenia.mcx.ui

internal class SignInRef(private val viewModel: McxViewModel) : (String, String) -> Unit {
    override fun invoke(username: String, password: String) = viewModel.signIn(username, password)
}
