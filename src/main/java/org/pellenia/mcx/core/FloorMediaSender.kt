/*
 * Protects each outgoing floor packet with the floor transmit SRTP context and sends it to the
 * answer's floor port.
 */
package org.pellenia.mcx.core

import org.pellenia.mcx.core.media.SrtpContext
import org.pellenia.mcx.core.sdp.SdpAnswer

internal suspend fun sendFloorMedia(c: McxClient.Call, a: SdpAnswer) {
    try {
        for (f in c.floorOut) {
            // 14 extra bytes leave room for the SRTCP trailer.
            val u = f.copyOf(f.size + SrtpContext.RTCP_OVERHEAD)
            // A non-positive protected length skips this packet; any exception ends the whole loop
            // silently.
            val n = c.srtp.floorTx.protectRtcp(u, f.size)
            if (n > 0) c.floorCh.send(u, n, a.ip, a.floorPort)
        }
    } catch (_: Exception) {
    }
}
