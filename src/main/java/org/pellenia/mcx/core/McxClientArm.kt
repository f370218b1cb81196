/*
 * Waits until a target time, then clears the client's armed time.
 */
package org.pellenia.mcx.core

import kotlin.math.max

import kotlinx.coroutines.delay

/** Sleeps until [at] on the client's clock, then posts a reset of the armed time. */
internal suspend fun McxClient.armAt(at: Long) {
  // A target already in the past gives zero delay, so the clear still happens.
  delay(max(0L, at - clock()))
  postQuietly { armedAt = null }
}
