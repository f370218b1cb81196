package org.pellenia.mcx.android

/** The taught PTT keys, how they work, and whether the headset's media button is PTT too. */
data class PttKeyConfig(
    val keyCodes: Set<Int> = emptySet(),
    val mode: PttMode = PttMode.Hold,
    val mediaButton: Boolean = true,
)
