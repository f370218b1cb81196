/*
 * Keeps each MCPTT ID's message history in its own JSON file. save serialises the newest messages
 * into an array and replaces the file through a temporary copy, and load parses it back, dropping
 * entries that fail to parse. File names come from a hash of the ID, so the ID string itself is
 * never part of a path. Failures in either direction are logged rather than thrown.
 */
package org.pellenia.mcx.android

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import org.pellenia.mcx.core.DataFile
import org.pellenia.mcx.core.DataMessage
import org.pellenia.mcx.core.DataStatus

/**
 * Message history per MCPTT ID, stored as JSON in the app's own files directory.
 *
 * Bounded: only the newest [CAP] messages are kept.
 */
class MessageStore(context: Context) {
    private val dir = File(context.applicationContext.filesDir, "mcdata")

    fun load(mcpttId: String): List<DataMessage> {
        val file = fileFor(mcpttId)
        if (!file.exists()) return emptyList()
        return try {
            // Null or malformed entries are dropped by read, and only the last CAP survive, so a
            // file holding more than CAP entries is trimmed on load as well.
            val array = JSONArray(file.readText())
            (0 until array.length()).mapNotNull { read(array.optJSONObject(it)) }.takeLast(CAP)
        } catch (e: Exception) {
            // Unreadable history is logged and treated as empty.
            AppLog.failure("message history unreadable", e)
            emptyList()
        }
    }

    fun save(mcpttId: String, list: List<DataMessage>) {
        try {
            dir.mkdirs()
            val array = JSONArray()
            // takeLast keeps the tail of the list: with 520 messages, indices 20 to 519 are
            // written.
            list.takeLast(CAP).forEach { array.put(write(it)) }
            // Write to a temporary file first, then rename it over the stored one.
            val tmp = File(dir, fileFor(mcpttId).name + ".tmp")
            tmp.writeText(array.toString())
            // If the rename fails, the temporary file is deleted and this save leaves the stored
            // file as it was.
            if (!tmp.renameTo(fileFor(mcpttId))) tmp.delete()
        } catch (e: Exception) {
            AppLog.failure("message history not saved", e)
        }
    }

    /** Deletes the stored history for [mcpttId]. */
    fun clear(mcpttId: String) {
        fileFor(mcpttId).delete()
    }

    private fun fileFor(mcpttId: String): File {
        // The SHA-256 hex string is cut to 32 characters, which is the first 16 digest bytes,
        // giving a fixed-length name for any ID.
        val digest = MessageDigest.getInstance("SHA-256").digest(mcpttId.toByteArray())
        val name = digest.joinToString("") { "%02x".format(it) }.take(32)
        return File(dir, "$name.json")
    }

    /**
     * Text, file, file type and size are written only when present, and read restores each absent
     * one as null.
     */
    private fun write(m: DataMessage): JSONObject = JSONObject().apply {
        put("id", m.id); put("conversation", m.conversation); put("thread", m.thread)
        put("group", m.group); put("from", m.from); put("outgoing", m.outgoing)
        m.text?.let { put("text", it) }
        m.file?.let { f -> put("file", JSONObject().apply {
            put("url", f.url); put("name", f.name); f.type?.let { put("type", it) }; f.size?.let { put("size", it) }
        }) }
        put("at", m.atMillis); put("status", m.status.name); put("disposition", m.disposition)
    }

    private fun read(o: JSONObject?): DataMessage? {
        if (o == null) return null
        return try {
            // A missing required field throws and drops the whole entry. An absent or empty file
            // type becomes null, and an absent disposition becomes 0.
            DataMessage(
                id = o.getString("id"),
                conversation = o.getString("conversation"),
                thread = o.getString("thread"),
                group = o.getBoolean("group"),
                from = o.getString("from"),
                outgoing = o.getBoolean("outgoing"),
                text = if (o.has("text")) o.getString("text") else null,
                file = o.optJSONObject("file")?.let { f ->
                    DataFile(f.getString("url"), f.getString("name"),
                        f.optString("type").ifEmpty { null },
                        if (f.has("size")) f.getLong("size") else null)
                },
                atMillis = o.getLong("at"),
                status = DataStatus.valueOf(o.getString("status")),
                disposition = o.optInt("disposition"),
            )
        } catch (e: Exception) {
            null   // one bad entry loses one message, not the history
        }
    }

    private companion object {
        const val CAP = 500
    }
}
