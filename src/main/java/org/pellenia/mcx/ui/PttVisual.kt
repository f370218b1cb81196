package org.pellenia.mcx.ui

/** Visual state of the PTT button. */
internal data class PttVisual(
    val enabled: Boolean,
    val talking: Boolean,
    val waiting: Boolean,
    val listenOnly: Boolean = false,
)
