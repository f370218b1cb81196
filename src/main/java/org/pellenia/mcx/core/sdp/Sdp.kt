package org.pellenia.mcx.core.sdp

import org.pellenia.mcx.core.media.Pcmu
import org.pellenia.mcx.core.media.SrtpKey

/**
 * SDP answer parsing.
 */
object Sdp {
    /** The RTP profiles an audio or video stream may name. */
    private val RTP_PROFILES = setOf(
        "RTP/AVP",
        "RTP/SAVP",
        "RTP/AVPF",
        "RTP/SAVPF",
    )

    /** The payload type the offer puts H.264 under. */
    const val H264_PT: Int = 96

    /** The only crypto tag this client speaks. */
    const val CRYPTO_TAG: Int = 1

    /**
     * Pull the address, the media port, the payload type and codec, and the floor-control
     * port out of an SDP answer.
     *
     * Only what the call procedure needs is read: the first audio or video stream, the
     * floor-control application stream, and the address. Every other media is ignored.
     *
     * @throws SdpException when the answer omits the media port or the floor-control port,
     * names no usable IP address, or names a codec other than the one offered.
     */
    @Throws(SdpException::class)
    fun parseAnswer(text: String): SdpAnswer {
        var ip: String? = null
        var mediaIp: String? = null
        var audioPort = -1
        var audioCodec: String? = null
        var audioPt = -1
        var floorPort = -1
        var queueing = false
        var video = false
        // The SDES key of the media and of the floor-control stream: the first each names
        // with our crypto tag.
        var mediaKey: SrtpKey? = null
        var floorKey: SrtpKey? = null
        // Which section the following lines belong to: 0 session, 1 media, 2 floor
        // control, 3 anything else.
        var current = 0

        for (line in text.split('\n')) {
            val trimmed = line.trimEnd('\r')
            if (trimmed.length < 2 || trimmed[1] != '=') continue
            val value = trimmed.substring(2)
            when (trimmed[0]) {
                'c' -> {
                    // c=<net-type> <addr-type> <address>
                    val parts = value.trim().split(Regex("\\s+"))
                    if (parts.size != 3 || parts[0] != "IN" || (parts[1] != "IP4" && parts[1] != "IP6")) {
                        throw SdpException("c= line not read")
                    }
                    // A multicast answer may name its TTL with a suffix; only the address decides.
                    val address = parts[2].substringBefore('/')
                    when (current) {
                        0 -> ip = address
                        1 -> mediaIp = address
                    }
                }

                'm' -> {
                    // m=<media> <port>[/<count>] <proto> <fmt>...
                    val parts = value.trim().split(Regex("\\s+"))
                    if (parts.size < 4) throw SdpException("m= line not read")
                    val port = parts[1].substringBefore('/').toIntOrNull()?.takeIf { it in 0..65535 }
                        ?: throw SdpException("m= port not read")
                    if ((parts[0] == "audio" || parts[0] == "video") && parts[2] in RTP_PROFILES) {
                        // Only the first audio or video stream with a port is used.
                        if (audioPort >= 0 || port == 0) {
                            current = 3
                            continue
                        }
                        audioPort = port
                        // The first format is the one taken.
                        audioPt = parts[3].toIntOrNull()?.takeIf { (0..127).contains(it) }
                            ?: throw SdpException("audio format not read")
                        video = parts[0] == "video"
                        current = 1
                    } else if (parts[0] == "application" &&
                        parts[2].equals("udp", ignoreCase = true) &&
                        parts[3] == (if (video) "MCVideo" else "MCPTT") &&
                        floorPort < 0 &&
                        // A floor-control stream with port 0 is not taken.
                        port != 0
                    ) {
                        floorPort = port
                        current = 2
                    } else {
                        // Every other media, and every port we will not use.
                        current = 3
                    }
                }

                'a' -> {
                    val name = value.substringBefore(':')
                    val attr = value.substringAfter(':', "")
                    if (current == 1 && name == "rtpmap") {
                        // The codec named for the stream's payload type.
                        val pt = attr.substringBefore(' ').toIntOrNull()
                        if (pt == audioPt) {
                            audioCodec = attr.substringAfter(' ').trim()
                        }
                    }
                    // Queueing is read off the floor-control stream's attribute.
                    if (current == 2 && name == "fmtp" && (attr.startsWith("MCPTT") || attr.startsWith("MCVideo"))) {
                        queueing = attr.substringAfter(' ', "").split(' ').any { it.trim() == "mc_queueing" }
                    }
                    // Each stream keeps the first crypto line with our tag.
                    if ((current == 1 || current == 2) && name == "crypto") {
                        val parsed = SrtpKey.parseSdes(attr)?.takeIf { it.first == CRYPTO_TAG }
                        if (parsed != null) {
                            if (current == 1 && mediaKey == null) {
                                mediaKey = parsed.second
                            }
                            if (current == 2 && floorKey == null) {
                                floorKey = parsed.second
                            }
                        }
                    }
                }
            }
        }

        if (audioPort <= 0) throw SdpException("the answer accepts no audio")
        if (floorPort <= 0) throw SdpException("the answer accepts no floor control")
        // The media stream's address wins over the session's.
        val address = mediaIp ?: ip ?: throw SdpException("the answer gives no address")
        if (address == "0.0.0.0" || address == "::") {
            throw SdpException("the answer gives no address")
        }
        // Only literal IP addresses are accepted.
        val ipv4 = ADDRESS.matches(address)
        val ipv6 = ':' in address && ADDRESS6.matches(address)
        if (!ipv4 && !ipv6) throw SdpException("the answer's address is not an IP address")
        // A video answer must name H.264.
        if (video) {
            if (audioCodec == null) throw SdpException("the answer names no video codec")
            if (!audioCodec.equals("H264/90000", ignoreCase = true)) {
                throw SdpException("the answer's video codec is not H.264")
            }
            return SdpAnswer(address, audioPort, audioPt, audioCodec, floorPort, queueing, mediaKey, floorKey, true)
        }
        // Without an rtpmap, payload type 0 stands for its static codec.
        val codec = audioCodec ?: if (audioPt == Pcmu.PAYLOAD_TYPE) "PCMU/8000" else null
        if (codec == null || !codec.equals("PCMU/8000", ignoreCase = true)) {
            throw SdpException("the answer's codec is not PCMU/8000")
        }
        return SdpAnswer(address, audioPort, audioPt, codec, floorPort, queueing, mediaKey, floorKey)
    }

    // An IPv4 literal.
    private val ADDRESS = Regex("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")

    // An IPv6 literal.
    private val ADDRESS6 = Regex("[0-9A-Fa-f]{0,4}(:[0-9A-Fa-f]{0,4}){2,7}")
}
