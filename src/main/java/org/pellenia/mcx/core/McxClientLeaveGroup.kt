package org.pellenia.mcx.core

import kotlinx.coroutines.CompletableDeferred

/** Suspends until [deferred] completes while leaving the group. */
internal suspend fun awaitLeaveGroup(deferred: CompletableDeferred<Unit>): Unit = deferred.await()
