/*
 * Lists the effects floor-control logic can request: send a message, start or stop the microphone,
 * or notify the user.
 */
package org.pellenia.mcx.core.floor

/**
 * Because it is sealed, a when over these actions can be exhaustive without an else branch.
 */
sealed interface FloorAction {
    /** Floor 메시지 전송. */
    data class Send(val message: FloorMessage) : FloorAction

    /** 마이크 전송 시작. [ssrc]는 사용할 RTP SSRC(지정하지 않으면 null). */
    data class StartTalking(val ssrc: Long?) : FloorAction

    /** 마이크 전송 중단. */
    data object StopTalking : FloorAction

    /** 사용자에게 알릴 안내. */
    data class Notice(val text: String) : FloorAction
}
