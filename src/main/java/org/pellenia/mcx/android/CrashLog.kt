/*
 * Records the last uncaught exception as a short text trace in the app's files directory, so it
 * can be read on the next launch and then cleared. install puts a Recorder in front of the
 * existing default handler, and Recorder writes the output of describe, which masks long digit
 * runs in messages. read returns the saved trace or null, and clear deletes it.
 */
package org.pellenia.mcx.android

import android.content.Context
import java.io.File

/**
 * Last-resort crash trace: an uncaught exception is written to a file in the app's files
 * directory, so it can be read on the next open.
 */
object CrashLog {
    private const val FILE = "last-crash.txt"

    /** Installs the recorder once, chaining whatever handler was already there. */
    fun install(context: Context) {
        // The application context is kept rather than the caller's, so the handler does not hold
        // on to a short-lived context.
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Calling install again finds its own Recorder already in place and stops, so Recorders
        // never wrap each other.
        if (previous is Recorder) return
        Thread.setDefaultUncaughtExceptionHandler(Recorder(app, previous))
    }

    /** A readable trace: the app's own frames are the ones that locate the fault. No contents. */
    fun describe(thread: String, e: Throwable): String {
        val sb = StringBuilder("Thread ").append(thread).append('\n')
        var cause: Throwable? = e
        var depth = 0
        // At most three throwables are walked: the exception and two levels of cause.
        while (cause != null && depth < 3) {
            if (depth > 0) sb.append("caused by ")
            sb.append(cause.javaClass.name).append(": ")
                .append(mask(cause.message ?: "")).append('\n')
            val frames = cause.stackTrace
            // Frames under org.pellenia are preferred; if none exist, all frames are used. Either
            // way, at most six are printed per throwable.
            val shown = frames.filter { it.className.startsWith("org.pellenia") }.ifEmpty { frames.toList() }
            shown.take(6).forEach {
                sb.append("  at ").append(it.className.substringAfterLast('.'))
                    .append('.').append(it.methodName).append(':').append(it.lineNumber).append('\n')
            }
            cause = cause.cause
            depth++
        }
        // The whole trace is cut to 2000 characters.
        return sb.toString().take(2000)
    }

    /** Messages can carry identifiers; long digit runs keep only their last four digits. */
    private fun mask(s: String): String =
        Regex("\\d{6,}").replace(s) { m -> "***" + m.value.takeLast(4) }.take(200)

    /**
     * Returns null both when no trace exists and when reading fails.
     */
    fun read(context: Context): String? =
        runCatching { File(context.filesDir, FILE).takeIf { it.exists() }?.readText() }.getOrNull()

    fun clear(context: Context) {
        // A failed delete is ignored.
        runCatching { File(context.filesDir, FILE).delete() }
    }

    private class Recorder(
        val app: Context,
        val previous: Thread.UncaughtExceptionHandler?,
    ) : Thread.UncaughtExceptionHandler {
        override fun uncaughtException(t: Thread, e: Throwable) {
            // Any failure while writing is swallowed, so the previous handler still receives the
            // exception.
            runCatching {
                val file = File(app.filesDir, FILE)
                // Only the most recent crash is kept.
                file.writeText(describe(t.name, e))
            }
            // With no earlier handler, nothing more happens after the write.
            previous?.uncaughtException(t, e)
        }
    }
}
