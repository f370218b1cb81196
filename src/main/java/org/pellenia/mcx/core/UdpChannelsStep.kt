/*
 * Wraps a call to McxClient.inviteVideo as a no-argument function, so it can be queued and run
 * later with all its arguments captured.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.CompletableDeferred

/** Actor message: hands the two texts, both UDP channels and [deferred] to [client]. */
class UdpChannelsStep(val client: McxClient, val text1: String, val text2: String, val channel: UdpChannel, val otherChannel: UdpChannel, val deferred: CompletableDeferred<Unit>) : () -> Unit {
  override fun invoke() {
    client.inviteVideo(text1, text2, channel, otherChannel, deferred)
  }
}
