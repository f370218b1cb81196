/*
 * Immutable setup form state; every field defaults to empty, null or not busy.
 */
package org.pellenia.mcx.ui

data class SetupUi(
    val code: String = "",
    val confirmServer: String? = null,
    val domain: String? = null,
    val current: String? = null,
    val error: String? = null,
    val busy: Boolean = false,
)
