package org.pellenia.mcx.ui

/** Login screen view-model. */
data class LoginUi(
    // Login request in flight.
    val busy: Boolean = false,
    val error: String? = null,
    // Pre-filled identity when renewing a session.
    val username: String = "",
    val renewal: Boolean = false,
)
