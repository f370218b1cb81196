/*
 * A single-method log callback, so a lambda can serve as an McxLog.
 */
package org.pellenia.mcx.core

/**
 * Optional diagnostic sink.
 *
 * [None] discards everything.
 */
fun interface McxLog {
    fun log(level: Level, message: String)

    enum class Level { DEBUG, INFO, WARN, ERROR }

    companion object {
        val None: McxLog = McxLog { _, _ -> }
    }
}
