/*
 * Maps each floor message subtype to its integer code. of returns null for codes with no entry,
 * such as 7 or any code above 10.
 */
package org.pellenia.mcx.core.floor

public enum class Subtype(val code: Int) {
    FloorRequest(0),
    FloorGranted(1),
    FloorTaken(2),
    FloorDeny(3),
    FloorRelease(4),
    FloorIdle(5),
    FloorRevoke(6),
    FloorQueuePositionRequest(8),
    FloorQueuePositionInfo(9),
    FloorAck(10), ;

    public companion object {
        private val byCode = entries.associateBy { it.code }

        public fun of(code: Int): Subtype? = byCode[code]
    }
}
