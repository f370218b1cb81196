/*
 * Maps broadcast actions to push-to-talk: a match in the down list presses and a match in the up
 * list releases.
 */
package org.pellenia.mcx.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Presses and releases PTT on the broadcast actions listed in [Provisioning]. */
class PttReceiver(private val prov: Provisioning, private val service: McxService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Down is checked first, so an action listed in both only presses; other actions do
        // nothing.
        when {
            action in prov.pttDownActions -> service.pushToTalk(true)
            action in prov.pttUpActions -> service.pushToTalk(false)
        }
    }
}
