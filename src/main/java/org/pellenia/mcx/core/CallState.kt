package org.pellenia.mcx.core

/**
 * State of the current call.
 *
 * @property groupUri            current group SIP URI
 * @property floor               floor phase for the local UE
 * @property talker              URI of the user who holds the floor, or null
 * @property queuePosition       queue position when queued, else null
 * @property kind                kind of call; [CallKind.Chat] by default
 * @property urgency             urgency of this call; [Urgency.Normal] by default
 * @property caller              URI of the real caller when known, else null
 * @property listenOnly          whether the call was opened for listening only
 */
data class CallState(
    val groupUri: String,
    val floor: FloorState,
    val talker: String?,
    val queuePosition: Int?,
    val kind: CallKind = CallKind.Chat,
    val urgency: Urgency = Urgency.Normal,
    val caller: String? = null,
    val listenOnly: Boolean = false,
)
