package org.pellenia.mcx.ui

/** State of the password prompt: a busy flag and an optional error message. */
data class PasswordUi(
    val busy: Boolean = false,
    val error: String? = null,
)
