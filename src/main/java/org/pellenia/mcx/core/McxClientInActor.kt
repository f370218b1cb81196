package org.pellenia.mcx.core

import kotlinx.coroutines.CompletableDeferred

/** Awaits the outcome of [deferred] and returns it. */
internal suspend fun awaitAny(deferred: CompletableDeferred<Any?>): Any? = deferred.await()
