/*
 * Sends one SRTCP-protected receiver report to the peer as a best-effort keepalive.
 */
package org.pellenia.mcx.core

import org.pellenia.mcx.core.media.SrtpContext
import org.pellenia.mcx.core.sdp.SdpAnswer

/**
 * Push an encrypted RTCP Receiver Report at the peer.
 *
 * The report is SRTCP-protected with the video leg's transmit context and sent
 * to the peer's RTCP port (its RTP port + 1).
 */
internal suspend fun videoKeepalive(
    rr: ByteArray,
    v: McxClient.VideoCall,
    a: SdpAnswer,
) {
    // Exceptions never reach the caller.
    try {
        // room for the SRTCP index and auth tag
        val out = rr.copyOf(rr.size + SrtpContext.RTCP_OVERHEAD)
        val outLen = v.srtp.mediaTx.protectRtcp(out, rr.size)
        // Only a positive protected length is sent; zero or less drops the report silently.
        if (outLen > 0) v.rtp.send(out, outLen, a.ip, a.rtpPort + 1)
    } catch (_: Exception) {
        // a failed keepalive is ignored
    }
}
