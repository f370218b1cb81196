/*
 * This pairs with loadSessionAndUsername, which reads the same two vault values.
 */
package org.pellenia.mcx.ui

import org.pellenia.mcx.android.Session

/** Persists the signed-in session + username. */
fun saveSignIn(model: McxViewModel, session: Session, username: String) {
    model.vault.save(session)
    model.vault.lastUsername = username
}
