/*
 * Wraps openVideo as a no-argument function value that delegates each call to the view model.
 */
package org.pellenia.mcx.ui

internal class OpenVideo(private val receiver: McxViewModel) : () -> Unit {
    override fun invoke() {
        receiver.openVideo()
    }
}
