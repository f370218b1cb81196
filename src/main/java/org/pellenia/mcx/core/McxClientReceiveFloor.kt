/*
 * Reads floor-control datagrams from the call's control socket, unprotects them with SRTCP, and
 * decodes every video floor message in each. The decoded messages are handed to the client's
 * inbox, so the call's floor state is updated and its actions applied inside an inbox action.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import org.pellenia.mcx.core.floor.FloorCodec

internal suspend fun CoroutineScope.receiveFloor(client: McxClient, call: McxClient.VideoCall) {
    val buf = ByteArray(1500)
    try {
        while (isActive) {
            val n = call.ctl.receive(buf)
            if (n < 0) break
            val plain = call.srtp.floorRx.unprotectRtcp(buf, n)
            if (plain < 0) {
                client.srtpRejected.incrementAndGet()
                continue
            }
            val messages = try {
                // A datagram that fails to decode is skipped whole instead of ending the loop.
                FloorCodec.parseAll(buf, plain).filter { it.video }
            } catch (_: Exception) {
                continue
            }
            if (messages.isEmpty()) continue
            // The whole datagram is applied as a single inbox action.
            client.inbox.send {
                // Drops the messages if this call is no longer the client's video call when the
                // action runs.
                if (client.video !== call) return@send
                val actions = messages.flatMap { call.floor.receive(it, client.now) }
                client.applyVideo(call, actions)
            }
        }
    } catch (e: Exception) {
        // Any failure ends the receive loop; one while the call still runs is logged.
        if (isActive) client.log.log(McxLog.Level.WARN, "video floor reception ended: ${e.javaClass.simpleName}")
    }
}
