package org.pellenia.mcx.core

/** An emergency alert raised on a group. */
data class EmergencyAlert(
    val groupUri: String,
    val from: String,
    val atMillis: Long,
    val active: Boolean)
