/*
 * Abstracts a byte stream for signaling; localIp is null unless an implementation overrides it.
 */
package org.pellenia.mcx.core

/** An open reliable connection that signaling is pluggable on. */
interface StreamConnection {
    suspend fun write(bytes: ByteArray)
    suspend fun read(buffer: ByteArray): Int
    fun close()
    val remoteIp: String
    val localIp: String? get() = null
}
