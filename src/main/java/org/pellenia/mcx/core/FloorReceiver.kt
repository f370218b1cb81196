/*
 * Reads floor packets until the scope is cancelled, unprotects and parses them, and hands the
 * results to the client.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

import org.pellenia.mcx.core.floor.FloorCodec

internal suspend fun receiveFloor(scope: CoroutineScope, c: McxClient.Call, client: McxClient) {
    val buf = ByteArray(1500)
    try {
        while (scope.isActive) {
            // A negative read count ends the loop.
            val n = c.floorCh.receive(buf); if (n < 0) break
            val plain = c.srtp.floorRx.unprotectRtcp(buf, n)
            // Packets that fail SRTCP checks are counted and dropped.
            if (plain < 0) { client.srtpRejected.incrementAndGet(); continue }
            val messages = try {
                FloorCodec.parseAll(buf, plain)
            } catch (_: Exception) {
                continue
            }
            // Handling is queued on the client's inbox instead of running in this receive loop;
            // packets with no parsed messages are not forwarded.
            if (messages.isNotEmpty()) client.inbox.send { client.onFloor(c, messages) }
        }
    } catch (e: Exception) {
        // A failure while the call still runs ends the loop, and is logged.
        if (scope.isActive) client.log.log(McxLog.Level.WARN, "floor reception ended: ${e.javaClass.simpleName}")
    }
}
