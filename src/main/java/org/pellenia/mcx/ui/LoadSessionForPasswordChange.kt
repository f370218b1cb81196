package org.pellenia.mcx.ui

import org.pellenia.mcx.android.Session

/** Loads the session + username needed for a password change. Does not write to vault. */
fun loadSessionForPasswordChange(model: McxViewModel): Pair<Session?, String> =
    model.vault.load() to model.vault.lastUsername
