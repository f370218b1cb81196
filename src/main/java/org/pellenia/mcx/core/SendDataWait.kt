/*
 * Suspends until the deferred data message completes and returns that message.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.CompletableDeferred

internal suspend fun sendDataWait(r: CompletableDeferred<DataMessage>): DataMessage = r.await()
