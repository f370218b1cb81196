package org.pellenia.mcx.core.media

/** What one jitter-buffer pop yields to the play loop. */
sealed interface Playout {
    /** One due frame and its payload. */
    class Frame(val payload: ByteArray) : Playout

    /** The frame is due and has not come: conceal it. */
    data object Conceal : Playout

    /** Not playing (prefilling, or parked after silence): write nothing. */
    data object Idle : Playout
}
