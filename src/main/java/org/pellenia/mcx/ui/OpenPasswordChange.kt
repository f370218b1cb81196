/*
 * Exposes openPasswordChange as a no-argument function value that delegates every call to the held
 * view model.
 */
package org.pellenia.mcx.ui

internal class OpenPasswordChange(private val receiver: McxViewModel) : () -> Unit {
    override fun invoke() {
        receiver.openPasswordChange()
    }
}
