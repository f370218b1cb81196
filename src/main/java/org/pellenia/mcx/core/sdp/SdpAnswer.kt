package org.pellenia.mcx.core.sdp

import org.pellenia.mcx.core.media.SrtpKey

/**
 * What the call procedure needs from an SDP answer: the address, the media and
 * floor-control ports, and the media stream's payload type and codec.
 *
 * [mediaKey] and [floorKey] are the SRTP keys the answer names for each stream, if any.
 */
data class SdpAnswer(
    val ip: String,
    val rtpPort: Int,
    val payloadType: Int,
    val codec: String,
    val floorPort: Int,
    /** Whether the floor-control stream names `mc_queueing`. */
    val queueing: Boolean,
    val mediaKey: SrtpKey? = null,
    val floorKey: SrtpKey? = null,
    /** The media stream is video, not audio. */
    val video: Boolean = false,
)
