package org.pellenia.mcx.core.sdp

import org.pellenia.mcx.core.media.SrtpKey

/**
 * The offer this client makes, once per call: one audio (PCMU/8000) or video (H.264)
 * stream, together with the floor-control application stream. [sessionId] is supplied by
 * the call procedure.
 */
data class SdpOffer(
    /** Our address: RTP comes back here. */
    val ip: String,
    val rtpPort: Int,
    val floorPort: Int,
    val sessionId: Long,
    /** Offer the queueing of floor requests. */
    val queueing: Boolean = true,
    /** The SRTP keys of the two streams, both or neither. */
    val mediaKey: SrtpKey? = null,
    val floorKey: SrtpKey? = null,
    /** A video stream instead of audio, for a video call — audio and video are never
     *  offered together; the floor keeps its own application stream either way. */
    val video: Boolean = false,
) {
    init {
        // The RTP port stays below 65535; the floor port may be any valid port.
        require(rtpPort in 1..65534 && floorPort in 1..65535) { "SDP ports" }
        require((mediaKey == null) == (floorKey == null)) { "SRTP for both streams or neither" }
        // Letters, digits, dots and colons only: no brackets, scope or netmask.
        require(ip.isNotEmpty() && ip.all { it.isLetterOrDigit() || it == '.' || it == ':' }) { "SDP address" }
    }

    /** The offer as text: CR LF after every line. */
    fun encode(): String {
        val family = if (':' in ip) "IP6" else "IP4"
        val builder = StringBuilder(256)
        fun line(text: String) = builder.append(text).append("\r\n")
        line("v=0")
        line("o=- $sessionId $sessionId IN $family $ip")
        line("s=-")
        line("c=IN $family $ip")
        line("t=0 0")
        // The transport profile depends on whether SRTP is used.
        val proto = if (mediaKey != null) "RTP/SAVP" else "RTP/AVP"
        if (video) {
            // One dynamic payload type, H.264.
            line("m=video $rtpPort $proto ${Sdp.H264_PT}")
            line("a=rtpmap:${Sdp.H264_PT} H264/90000")
            line("a=fmtp:${Sdp.H264_PT} profile-level-id=42e01f;packetization-mode=1")
            line("a=rtcp-fb:* nack pli")
        } else {
            line("m=audio $rtpPort $proto 0")
            line("a=rtpmap:0 PCMU/8000")
            line("a=ptime:20")
        }
        line("a=sendrecv")
        mediaKey?.let { line("a=crypto:${it.sdes(Sdp.CRYPTO_TAG)}") }
        val media = if (video) "MCVideo" else "MCPTT"
        line("m=application $floorPort udp $media")
        if (queueing) line("a=fmtp:$media mc_queueing")
        floorKey?.let { line("a=crypto:${it.sdes(Sdp.CRYPTO_TAG)}") }
        return builder.toString()
    }
}
