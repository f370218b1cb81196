package org.pellenia.mcx.ui

/** Clears the stored account data held in the view model's vault. */
internal suspend fun clearVault(model: McxViewModel) = model.vault.clear()
