package org.pellenia.mcx.ui

/** View-friendly snapshot of McxUiState for rendering. */
data class CallUi(
    val groupName: String,
    val floor: String,
    // Who holds the floor ("You" for this user); null while nobody talks.
    val talker: String?,
    val queue: String?,
    val talking: Boolean,
    val waiting: Boolean,
    val pttEnabled: Boolean,
    // "Group call" / "Private call" / "Broadcast", with an urgency prefix such as "EMERGENCY ".
    val kindLabel: String = "Group call",
    val emergency: Boolean = false,
    val listenOnly: Boolean = false,
    val caller: String? = null,
    // The group of the current session; "" when not in a group call.
    val groupUri: String = "",
)
