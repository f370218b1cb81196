package org.pellenia.mcx.ui

import org.pellenia.mcx.android.Session

/** Loads the stored session and the last used username from the vault. */
fun loadSessionAndUsername(model: McxViewModel): Pair<Session?, String> =
    model.vault.load() to model.vault.lastUsername
