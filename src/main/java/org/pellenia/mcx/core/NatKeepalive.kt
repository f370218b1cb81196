/*
 * Extends the packet, protects it with the call's media transmit SRTP context and sends it to the
 * RTP address from the SDP answer.
 */
package org.pellenia.mcx.core

import org.pellenia.mcx.core.media.SrtpContext
import org.pellenia.mcx.core.sdp.SdpAnswer

/** Sends a protected RTCP packet to the peer's RTP port to keep the NAT binding open; errors are ignored. */
internal suspend fun natKeepalive(rr: ByteArray, c: McxClient.Call, a: SdpAnswer) {
    try {
        // 14 extra bytes leave room for the SRTCP trailer.
        val out = rr.copyOf(rr.size + SrtpContext.RTCP_OVERHEAD)
        // protectRtcp returns the protected length; a non-positive result means nothing is sent.
        val outLen = c.srtp.mediaTx.protectRtcp(out, rr.size)
        if (outLen > 0) c.rtp.send(out, outLen, a.ip, a.rtpPort)
    } catch (_: Exception) {
    }
}
