/*
 * Wraps a call to McxClient.inviteVideo as a no-argument function, so it can be queued and run
 * later with all its arguments captured.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.CompletableDeferred

/** Actor message: hands the group URI, the session type, both UDP channels and [deferred] to [client]. */
class UdpChannelsStep(val client: McxClient, val groupUri: String, val sessionType: String, val rtp: UdpChannel, val ctl: UdpChannel, val deferred: CompletableDeferred<Unit>) : () -> Unit {
  override fun invoke() {
    client.inviteVideo(groupUri, sessionType, rtp, ctl, deferred)
  }
}
