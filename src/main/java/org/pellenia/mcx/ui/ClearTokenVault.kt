/*
 * This delegates to the view model's vault and touches no UI state.
 */
package org.pellenia.mcx.ui

/** Clears the stored token vault. */
fun clearTokenVault(model: McxViewModel) {
    model.vault.clear()
}
