/*
 * Only the session is stored; the vault's last username is not written.
 */
package org.pellenia.mcx.ui

import org.pellenia.mcx.android.Session

/** Persists the renewed session after a password change. */
fun saveRenewedSession(model: McxViewModel, renewed: Session) {
    model.vault.save(renewed)
}
