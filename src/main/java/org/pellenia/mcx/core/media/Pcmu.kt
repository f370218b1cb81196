/*
 * Fixed PCMU framing values: 160 samples per 20 ms frame at 8000 Hz.
 */
package org.pellenia.mcx.core.media

/** G.711 μ-law (PCMU, RTP payload type 0) framing constants. */
object Pcmu {
    const val PAYLOAD_TYPE = 0
    const val SAMPLE_RATE = 8000
    const val FRAME_SAMPLES = 160 // one 20 ms frame at 8 kHz
    const val FRAME_MS = 20
}
