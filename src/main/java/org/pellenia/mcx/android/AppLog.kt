/*
 * Sends app and engine diagnostics to logcat under one tag, choosing the level per call. Every
 * line first passes through line, which joins event and detail, replaces characters outside
 * printable ASCII and stops at MAX characters. failure logs only the throwable's simple class
 * name, at warn level. engine maps core levels to logcat levels and discards DEBUG.
 */
package org.pellenia.mcx.android

import android.util.Log

import org.pellenia.mcx.core.McxLog

/**
 * Central logging: every diagnostic goes through one place.
 *
 * Discretion: only protocol *events* + error **classes** are logged, never message bodies or
 * secrets. [failure] takes the exception's class name, not its message/stack.
 *
 * Injection hygiene: each line is stripped of control characters before it reaches logcat —
 * a raw `\n` embedded in a protocol string would otherwise forge or span log records.
 *
 * Bounded line length: the line is capped at [MAX], so a long protocol string cannot flood
 * logcat.
 */
object AppLog {

    private const val TAG = "PelleniaMcx"

    /** Longest single log line we emit (truncation beyond this). */
    private const val MAX = 200

    /** A protocol step worth a record. */
    fun info(event: String, detail: String = "") {
        Log.i(TAG, line(event, detail))
    }

    /** A degraded-but-recovering state. */
    fun warn(event: String, detail: String = "") {
        Log.w(TAG, line(event, detail))
    }

    /** A failure. Takes a [Throwable] and logs its **class only** — never the message or stack. */
    fun failure(event: String, error: Throwable) {
        Log.w(TAG, line(event, error.javaClass.simpleName))
    }

    /** A line from the `core` engine ([McxLog] sink), routed to the matching Android log
     *  level. DEBUG lines are dropped. */
    fun engine(level: McxLog.Level, message: String) {
        val line = line("core", message)
        when (level) {
            McxLog.Level.DEBUG -> {}
            McxLog.Level.INFO -> Log.i(TAG, line)
            McxLog.Level.WARN -> Log.w(TAG, line)
            McxLog.Level.ERROR -> Log.e(TAG, line)
        }
    }

    /** One sanitized, length-bounded logcat line from the event and optional detail. */
    private fun line(event: String, detail: String): String {
        // An empty detail adds no trailing space. For example, ("ready", "") gives "ready", and
        // ("udp send failed", "IOException") gives "udp send failed IOException".
        val raw = if (detail.isEmpty()) event else "$event $detail"
        // Build in one pass, stopping at MAX so a huge input is never fully scanned/allocated.
        val sb = StringBuilder(minOf(raw.length, MAX))
        for (c in raw) {
            // The check runs before each append, so output never exceeds MAX. A 250-character
            // input yields its first 200 characters after substitution, and a 5-character input is
            // kept whole. A tab or an accented letter each count as one '?'.
            if (sb.length >= MAX) break
            // Printable ASCII kept verbatim; every control char — including \n and \r — and
            // every non-ASCII char becomes a single '?', so a string cannot split a record.
            sb.append(if (c in ' '..'~') c else '?')
        }
        return sb.toString()
    }
}
