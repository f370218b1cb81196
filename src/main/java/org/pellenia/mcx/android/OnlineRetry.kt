package org.pellenia.mcx.android

/**
 * Delays of the job ladder for getting back online: doubling from [MIN_MS]
 * up to [MAX_MS]. Pure arithmetic, no Android types.
 */
object OnlineRetry {
    /** 1st attempt 15 s. */
    const val MIN_MS = 15_000L

    /** Cap: 15 min. */
    const val MAX_MS = 15 * 60_000L

    /** Delay for [attempt] (0‑based): 15 s, 30 s, 1 min, …, cap. */
    fun delayMs(attempt: Int): Long = (MIN_MS shl attempt.coerceIn(0, 10)).coerceAtMost(MAX_MS)
}
