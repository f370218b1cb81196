/*
 * Suspends until pending completes; an exceptional completion or cancellation is rethrown here.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitUnregister(pending: CompletableDeferred<Unit>) = pending.await()
