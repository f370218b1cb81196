/*
 * Adapts broadcastPtt into a (Boolean) -> Unit, forwarding the pressed flag unchanged on every
 * call.
 */
package org.pellenia.mcx.ui

internal class BroadcastPtt(private val receiver: McxViewModel) : (Boolean) -> Unit {
    override fun invoke(pressed: Boolean) {
        receiver.broadcastPtt(pressed)
    }
}
