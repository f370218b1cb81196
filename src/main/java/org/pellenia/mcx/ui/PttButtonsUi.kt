package org.pellenia.mcx.ui

import org.pellenia.mcx.android.PttMode

/** State of the PTT-buttons screen: learned keys (keycode, label), mode and flags. */
data class PttButtonsUi(
    val keys: List<Pair<Int, String>> = emptyList(),
    val mode: PttMode = PttMode.Hold,
    val mediaButton: Boolean = true,
    val teaching: Boolean = false,
    val vendorIntents: Int = 0,
)
