/*
 * Lists the effects floor-control logic can request: send a message, start or stop the microphone,
 * or notify the user.
 */
package org.pellenia.mcx.core.floor

/**
 * Because it is sealed, a when over these actions can be exhaustive without an else branch.
 */
sealed interface FloorAction {
    /** Send a floor message. */
    data class Send(val message: FloorMessage) : FloorAction

    /** Start sending from the microphone. [ssrc] is the RTP SSRC to use (null when not given). */
    data class StartTalking(val ssrc: Long?) : FloorAction

    /** Stop sending from the microphone. */
    data object StopTalking : FloorAction

    /** A notice for the user. */
    data class Notice(val text: String) : FloorAction
}
