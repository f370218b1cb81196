/*
 * Suspends until the given deferred completes, then returns with its result discarded.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.CompletableDeferred

internal suspend fun leaveVideoWait(done: CompletableDeferred<Unit>): Unit = done.await()
