/*
 * Exposes the view model's goOffline as a no-argument function value, calling it once per
 * invocation.
 */
package org.pellenia.mcx.ui

internal class GoOffline(private val receiver: McxViewModel) : () -> Unit {
    override fun invoke() {
        receiver.goOffline()
    }
}
