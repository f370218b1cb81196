/*
 * Reorders incoming payloads by 16-bit sequence number and releases one per pop call, in sequence.
 * push places each payload in a slot chosen by its sequence number, and pop reads the slot for
 * next, then advances next whether or not the frame was there. The ring is cleared by start when
 * playout is seeded and by reset on an SSRC change.
 */
package org.pellenia.mcx.core.media

/**
 * A ring-buffer jitter buffer keyed by RTP sequence number. [depth] pops are
 * held back before playout starts; a frame that is due but missing comes back
 * as [Playout.Conceal].
 *
 * A stream that stops for [idleAfter] pops parks the playing state, so the
 * next frame re-seeds a fresh sequence instead of concealing a whole gap.
 */
class JitterBuffer(
    private val depth: Int = 3,
    private val capacity: Int = 32,
    private val idleAfter: Int = 10
) {
    /**
     * Count of payloads rejected as late or duplicate; reset never clears it.
     */
    var dropped = 0L
        private set

    private val slots = arrayOfNulls<ByteArray>(capacity)
    /**
     * Sequence stored in each slot, or -1 when empty, so a payload from an earlier lap of the ring
     * is not taken for next.
     */
    private val slotSeq = IntArray(capacity) { -1 }

    private var ssrc = -1L
    private var next = -1
    private var prefill = 0
    private var missing = 0
    private var running = false

    /**
     * Store one payload. Returns true when it was stored, false when it was
     * dropped as late or duplicate. A new SSRC, a first frame, or a frame
     * further ahead than the ring can hold restarts the buffer at [seq].
     */
    fun push(seq: Int, packetSsrc: Long, payload: ByteArray): Boolean {
        if (packetSsrc != ssrc) {
            reset()
            ssrc = packetSsrc
        }
        // While parked, a frame at or past next reseeds playout; an older one falls through and is
        // dropped.
        if (next < 0 || (!running && delta(seq, next) >= 0)) start(seq)
        val dist = delta(seq, next)
        if (dist < 0) {
            dropped++
            return false
        }
        if (dist >= capacity) start(seq) // deeper than the ring can hold: resync
        // For example seq 70 with capacity 32 lands in slot 6.
        val at = seq % capacity
        if (slotSeq[at] == seq) { // reordered duplicate
            dropped++
            return false
        }
        slots[at] = payload
        slotSeq[at] = seq
        return true
    }

    /** The payload for the frame now due, or why there is none. */
    fun pop(): Playout {
        if (!running) return Playout.Idle
        // The first depth pops after a start return Idle, giving later packets time to arrive.
        if (prefill < depth) {
            prefill++
            return Playout.Idle
        }
        val at = next % capacity
        val out = if (slotSeq[at] == next) {
            val payload = slots[at]!!
            slots[at] = null
            slotSeq[at] = -1
            missing = 0
            Playout.Frame(payload)
        } else {
            missing++
            if (missing >= idleAfter) {
                running = false
                Playout.Idle
            } else {
                Playout.Conceal
            }
        }
        next = (next + 1) and 0xFFFF
        return out
    }

    private fun start(seq: Int) {
        slots.fill(null)
        slotSeq.fill(-1)
        next = seq
        prefill = 0
        missing = 0
        running = true
    }

    private fun reset() {
        slots.fill(null)
        slotSeq.fill(-1)
        next = -1
        running = false
    }

    /**
     * Signed wrap-around distance: seq 2 from 65535 is 3, and 65535 from 2 is -3.
     */
    private fun delta(seq: Int, ref: Int): Int = ((seq - ref) and 0xFFFF).let {
        if (it >= 0x8000) it - 0x10000 else it
    }
}
