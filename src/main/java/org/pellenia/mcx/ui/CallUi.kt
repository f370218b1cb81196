package org.pellenia.mcx.ui

/** View-friendly snapshot of McxUiState for rendering. */
data class CallUi(
    val groupName: String,
    val floor: String,
    // Remote party on a private call (also rendered as a 1:1); null for any group context.
    val talker: String?,
    val queue: String?,
    val talking: Boolean,
    val waiting: Boolean,
    val pttEnabled: Boolean,
    // "Incoming group call" / "Private call" / "Group call" / "Emergency group call".
    val kindLabel: String = "Group call",
    val emergency: Boolean = false,
    val listenOnly: Boolean = false,
    val caller: String? = null,
    // The group of the current session; "" when not in a group call.
    val groupUri: String = "",
)
