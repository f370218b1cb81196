package org.pellenia.mcx.ui

/** Home screen view-model. */
data class HomeUi(
    val identity: String = "-",
    val connection: String = "Offline",
    val registered: Boolean = false,
    val offline: Boolean = true,
    val groups: List<GroupItem> = emptyList(),
    val call: CallUi? = null,
    val status: String? = null,
    val renew: String? = null,
    val contacts: List<ContactItem> = emptyList(),
    val alerts: List<AlertUi> = emptyList(),
    val unread: Int = 0,
    val talkGroup: String? = null,
    // URI of the talk group.
    val talkGroupUri: String? = null,
    val idlePttEnabled: Boolean = false,
    val canSos: Boolean = false,
    // Calls heard on other groups in the last 90 s.
    val elsewhere: List<ElsewhereUi> = emptyList(),
    // Transient one-line feedback from the last error/diagnostic action.
    val notice: String? = null,
    // Background restrictions / missing full-screen call permission.
    val backgroundLimited: Boolean = false,
    val fullScreenBlocked: Boolean = false,
    // Last fatal error message from the crash trace, if any.
    val lastCrash: String? = null,
)
