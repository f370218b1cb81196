/*
 * Adapts the view model into a (Boolean) -> Unit callback that passes each pressed value straight
 * to pushToTalk.
 */
package org.pellenia.mcx.ui

internal class PushToTalk(private val receiver: McxViewModel) : (Boolean) -> Unit {
    override fun invoke(pressed: Boolean) {
        receiver.pushToTalk(pressed)
    }
}
