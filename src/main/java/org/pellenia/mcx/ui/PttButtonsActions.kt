package org.pellenia.mcx.ui

import org.pellenia.mcx.android.PttMode

/** Callbacks of the PTT-buttons screen. */
class PttButtonsActions(
    val onBack: () -> Unit,
    val onTeach: () -> Unit,
    val onRemove: (Int) -> Unit,
    val onMode: (PttMode) -> Unit,
    val onMediaButton: (Boolean) -> Unit,
    val onCancelTeach: () -> Unit = {},
)
