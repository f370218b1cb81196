package org.pellenia.mcx.android

import org.pellenia.mcx.core.CallState
import org.pellenia.mcx.core.DataMessage
import org.pellenia.mcx.core.EmergencyAlert
import org.pellenia.mcx.core.OtherCall
import org.pellenia.mcx.core.Registration
import org.pellenia.mcx.core.VideoState

/** Everything the screen renders. */
data class McxUiState(
    val phase: ServicePhase = ServicePhase.Stopped,
    val mcpttId: String? = null,
    val registration: Registration = Registration.Unregistered,
    val call: CallState? = null,
    val status: String? = null,
    val renewBy: Long? = null,
    val alerts: List<EmergencyAlert> = emptyList(),
    val groups: List<LiveGroup> = emptyList(),
    val muted: Set<String> = emptySet(),
    val messages: List<DataMessage> = emptyList(),
    val video: VideoState? = null,
    val selected: String? = null,
    val elsewhere: List<OtherCall> = emptyList(),
    val notice: String? = null,
)
