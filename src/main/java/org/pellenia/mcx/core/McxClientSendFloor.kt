/*
 * Takes each outgoing floor message from the call, protects it with SRTCP and sends it to the
 * answer's floor address.
 */
package org.pellenia.mcx.core

import org.pellenia.mcx.core.media.SrtpContext
import org.pellenia.mcx.core.sdp.SdpAnswer

internal suspend fun sendFloor(call: McxClient.VideoCall, answer: SdpAnswer) {
    try {
        for (raw in call.floorOut) {
            // Room for the bytes that protectRtcp adds.
            val datagram = raw.copyOf(raw.size + SrtpContext.RTCP_OVERHEAD)
            val length = call.srtp.floorTx.protectRtcp(datagram, raw.size)
            // A length of zero or less means protection failed, and the message is dropped.
            if (length > 0) {
                call.ctl.send(datagram, length, answer.ip, answer.floorPort)
            }
        }
    } catch (_: Exception) {
        // Any failure ends the send loop.
    }
}
