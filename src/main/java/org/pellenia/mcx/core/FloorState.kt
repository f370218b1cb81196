package org.pellenia.mcx.core

/** Floor-request state. */
enum class FloorState {
    /** We do not hold the floor and have not requested it. */
    NoPermission,
    /** Floor Request sent, waiting for an answer. */
    PendingRequest,
    /** We hold the floor. */
    HasPermission,
    /** Floor Release sent. */
    PendingRelease,
    /** Requested, and placed in the queue. */
    Queued,
}
