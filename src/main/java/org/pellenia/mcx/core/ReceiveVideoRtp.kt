/*
 * Runs one loop that reads each datagram and decrypts it in place, then splits it by kind: RTCP
 * feeds keyframe requests to videoIn, while RTP of the answered payload type goes through the
 * depacketizer to videoOut.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import org.pellenia.mcx.core.media.H264Depacketizer
import org.pellenia.mcx.core.media.RtpParser
import org.pellenia.mcx.core.media.SrtpContext
import org.pellenia.mcx.core.media.isRtcp
import org.pellenia.mcx.core.media.rtcpPli
import org.pellenia.mcx.core.media.wantsKeyframe
import org.pellenia.mcx.core.sdp.SdpAnswer

// Receives the call's H264 RTP/SRTP downlink: answers keyframe requests that
// arrive as RTCP, counts packets that fail to decrypt (srtpRejected), asks the
// sender for a keyframe with RTCP PLI when the depacketizer needs one, and
// hands complete frames to the video sink. Ends when the channel reports no
// more data, the coroutine is no longer active or an exception occurs.
internal suspend fun McxClient.receiveVideoRtp(call: McxClient.VideoCall, answer: SdpAnswer, rtcpPort: Int) {
    // Set once the first frame arrives; only then does finally stop the sink.
    var started = false
    var lastPliMs = 0L
    // Reused for every datagram; decryption works in place, so afterwards only the first plain
    // bytes are valid.
    val buf = ByteArray(1600)
    // Reassembles the H264 RTP into decodable frames.
    val depacketizer = H264Depacketizer()
    try {
        while (currentCoroutineContext().isActive) {
            val n = call.rtp.receive(buf)
            if (n < 0) break // socket closed
            if (isRtcp(buf, n)) {
                val plain = call.srtp.mediaRx.unprotectRtcp(buf, n)
                // Keyframe requests reach videoIn only while a burst is being sent; RTCP that
                // fails to decrypt is dropped without counting.
                if (plain > 0 && wantsKeyframe(buf, plain) && call.sending.value != null) {
                    videoIn?.requestKeyframe()
                }
                continue
            }
            val plain = call.srtp.mediaRx.unprotectRtp(buf, n)
            if (plain < 0) {
                srtpRejected.incrementAndGet()
                continue
            }
            val packet = RtpParser.parse(buf, plain) ?: continue
            // Packets of other payload types never reach the depacketizer.
            if (packet.payloadType != answer.payloadType) continue
            val step = depacketizer.push(packet, buf)
            // At most one PLI per second.
            if (step.needKeyframe && clock() - lastPliMs >= McxClient.PLI_EVERY_MS) {
                // Example: after a PLI at 2500, a need at 3200 is skipped and one at 3500 sends
                // again.
                lastPliMs = clock()
                val pli = rtcpPli(call.ssrc, packet.ssrc)
                // Extra room for what protectRtcp appends.
                val padded = pli.copyOf(pli.size + SrtpContext.RTCP_OVERHEAD)
                val protected = call.srtp.mediaTx.protectRtcp(padded, pli.size)
                if (protected > 0) {
                    call.rtp.send(padded, protected, answer.ip, rtcpPort)
                    plisSent.incrementAndGet()
                }
            }
            val frame = step.frame ?: continue
            if (!started) {
                // A failing start is swallowed but still marks the sink started, so stop is still
                // attempted on exit.
                runCatching { videoOut?.start() }
                started = true
            }
            // A failed write loses only that frame, and the loop keeps receiving.
            try {
                videoOut?.write(frame)
                videoShown.incrementAndGet()
            } catch (e: Exception) {
                log.log(McxLog.Level.WARN, "video frame not shown: ${e.javaClass.simpleName}")
            }
        }
    } catch (_: Exception) {
    } finally {
        if (started) runCatching { videoOut?.stop() }
    }
}
