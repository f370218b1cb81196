package org.pellenia.mcx.core

import kotlinx.coroutines.CompletableDeferred

/** Suspends until [deferred] completes. */
internal suspend fun awaitDone(deferred: CompletableDeferred<Unit>): Unit = deferred.await()
