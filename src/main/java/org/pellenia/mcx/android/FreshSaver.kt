/*
 * Stores a newly obtained session in the service's vault as a suspending job; the scope is unused.
 */
package org.pellenia.mcx.android

import kotlinx.coroutines.CoroutineScope

/** Puts the new session in the vault. */
private class FreshSaver(
    private val service: McxService,
    private val newSession: Session,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.vault.save(newSession)
    }
}
