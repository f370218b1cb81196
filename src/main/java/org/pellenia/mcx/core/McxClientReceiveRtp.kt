/*
 * Reads datagrams from the call's RTP socket, unprotects them with SRTP, parses them, and passes
 * each accepted packet with a copy of its payload to the incoming channel. Packets that fail
 * unprotection are counted as rejected, and packets passed on are counted as received.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import org.pellenia.mcx.core.media.RtpPacket
import org.pellenia.mcx.core.media.RtpParser
import org.pellenia.mcx.core.sdp.SdpAnswer

internal suspend fun CoroutineScope.receiveRtp(
    client: McxClient,
    call: McxClient.Call,
    answer: SdpAnswer,
    incoming: Channel<Pair<RtpPacket, ByteArray>>,
) {
    val buf = ByteArray(1500)
    try {
        while (isActive) {
            val n = call.rtp.receive(buf)
            if (n < 0) break
            // A negative result means SRTP rejected the packet; otherwise it is the unprotected
            // length that parsing uses.
            val plain = call.srtp.mediaRx.unprotectRtp(buf, n)
            if (plain < 0) {
                client.srtpRejected.incrementAndGet()
                continue
            }
            val packet = RtpParser.parse(buf, plain) ?: continue
            // Only the negotiated payload type with a non-empty payload of at
            // most 320 bytes is passed on.
            if (packet.payloadType != answer.payloadType) continue
            if (packet.payloadLength <= 0 || packet.payloadLength > 320) continue

            client.rtpReceived.incrementAndGet()
            // The payload is copied out because buf is overwritten by the next receive; trySend
            // does not suspend, so a packet the channel cannot take is dropped.
            incoming.trySend(
                packet to buf.copyOfRange(
                    packet.payloadOffset,
                    packet.payloadOffset + packet.payloadLength,
                ),
            )
        }
    } catch (_: Exception) {
        // Any failure ends the receive loop.
    } finally {
        // Closing here tells the consumer that the stream has ended, however the loop stopped.
        incoming.close()
    }
}
