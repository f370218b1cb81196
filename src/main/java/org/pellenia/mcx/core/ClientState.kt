package org.pellenia.mcx.core

/**
 * Aggregated observable state of the SIP/MCPTT client core.
 */
data class ClientState(
    val registration: Registration,
    val call: CallState?,
    val lastError: String?,
    /** SIP status code reported with the most recent failure, or null if none was read. */
    val failureCode: Int? = null,
    /** Epoch-millis time of the next scheduled REGISTER retry, or null if none is scheduled. */
    val retryAt: Long? = null,
    /** Captured emergency alerts. */
    val alerts: List<EmergencyAlert> = emptyList(),
    /** Received data messages. */
    val messages: List<DataMessage> = emptyList(),
    /** The current video session's snapshot, or null when no video session is live. */
    val video: VideoState? = null,
    /** Other ongoing calls this user is a party to, apart from [call]. */
    val elsewhere: List<OtherCall> = emptyList(),
    /**
     * Passive informational notice, kept apart from [lastError]. [noticeAt] tells repeated
     * notices with the same text apart.
     */
    val notice: String? = null,
    val noticeAt: Long = 0L,
)
