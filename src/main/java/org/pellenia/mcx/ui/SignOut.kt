/*
 * Exposes signOut as a no-argument function value; each invocation calls the view model again,
 * with nothing cached.
 */
package org.pellenia.mcx.ui

internal class SignOut(private val receiver: McxViewModel) : () -> Unit {
    override fun invoke() {
        receiver.signOut()
    }
}
