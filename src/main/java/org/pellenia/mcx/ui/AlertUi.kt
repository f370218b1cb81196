package org.pellenia.mcx.ui

/** Snapshot for the in-call emergency/imminent banner. */
data class AlertUi(
    val text: String,
    val active: Boolean,
    /** Specific group an incoming alert belongs to; "" for our own alerts (we are inside them). */
    val groupUri: String = "",
    /** True = alert is for a group we're not joined to and are a member of — offer "Join to respond". */
    val canJoin: Boolean = false,
    /** True when the alert originated from us (we sent it); hide the respond/join UI. */
    val mine: Boolean = false,
    /** Caller URI of an incoming alert, unmasked: dismissing the alert sends it back. */
    val from: String = "",
)
