/*
 * Immutable setup form state; every field defaults to empty, null or not busy.
 */
package org.pellenia.mcx.ui

data class SetupUi(
    val code: String = "",
    /** SIP host of a checked code, waiting for the user to confirm it. */
    val confirmServer: String? = null,
    /** Domain of the checked code. */
    val domain: String? = null,
    /** SIP host in use now, if a server is already set up. */
    val current: String? = null,
    val error: String? = null,
    val busy: Boolean = false,
)
