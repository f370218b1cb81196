/*
 * Derives one direction's AES key, HMAC-SHA1 key and salt from a master key. It then applies AES
 * counter-mode keystream to packets and computes or checks 80-bit tags. The Cipher, the Mac and
 * the scratch arrays are reused on every call, so an instance must not be used by two threads at
 * once; SrtpContext calls it only from synchronized methods.
 */
package org.pellenia.mcx.core.media

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The keys and salt of one direction, derived with the given key-derivation labels. */
internal class SessionKeys(master: SrtpKey, encryption: Int, auth: Int, salt: Int) {
    /**
     * Kept for the object's whole life because every packet's IV starts from it; the other two
     * derived keys are zeroed once they are loaded into aes and mac.
     */
    private val salt = deriveKey(master, salt, SrtpKey.SALT_LEN)
    private val aes = Cipher.getInstance("AES/ECB/NoPadding")
    private val mac = Mac.getInstance("HmacSHA1")
    private val iv = ByteArray(16)
    private val roc = ByteArray(4)
    private val digest = ByteArray(20)

    /** The counter blocks and their keystream, grown when a packet needs more. */
    private var ctr = ByteArray(1536)
    private var keystream = ByteArray(1536)

    init {
        val key = deriveKey(master, encryption, SrtpKey.KEY_LEN)
        val macKey = deriveKey(master, auth, 20)
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        mac.init(SecretKeySpec(macKey, "HmacSHA1"))
        key.fill(0)
        macKey.fill(0)
    }

    /**
     * XOR [from, to) with the AES counter-mode keystream for [ssrc] and the
     * packet [index]: the IV is the salt with the SSRC and the index mixed in.
     */
    fun xor(pkt: ByteArray, from: Int, to: Int, ssrc: Long, index: Long) {
        val n = to - from
        if (n <= 0) return
        // Rounds up to whole blocks; for example, 100 bytes needs 7 blocks, which is 112 bytes of
        // keystream, and the extra 12 bytes go unused.
        val keysBlocks = (n + 15) / 16
        val need = keysBlocks * 16
        if (need > ctr.size) {
            ctr = ByteArray(need)
            keystream = ByteArray(need)
        }

        System.arraycopy(salt, 0, iv, 0, SrtpKey.SALT_LEN)
        iv[14] = 0
        iv[15] = 0
        // The SSRC is XORed into bytes 4 to 7 and the 48-bit index into bytes 8 to 13, which
        // leaves bytes 14 and 15 free for the block counter.
        for (i in 0..3) iv[4 + i] = (iv[4 + i].toInt() xor (ssrc ushr (24 - 8 * i)).toInt()).toByte()
        for (i in 0..5) iv[8 + i] = (iv[8 + i].toInt() xor (index ushr (40 - 8 * i)).toInt()).toByte()
        for (j in 0 until keysBlocks) {
            // Each block gets the shared IV plus its own 16-bit block number j, high byte first,
            // in its last two bytes.
            System.arraycopy(iv, 0, ctr, j * 16, 14)
            ctr[j * 16 + 14] = (j ushr 8).toByte()
            ctr[j * 16 + 15] = j.toByte()
        }
        // ECB over the counter blocks yields the counter-mode keystream in one call; need is
        // always a multiple of 16, as NoPadding requires.
        aes.doFinal(ctr, 0, need, keystream, 0)
        for (i in 0 until n) pkt[from + i] = (pkt[from + i].toInt() xor keystream[i].toInt()).toByte()
    }

    /** Write HMAC-SHA1-80 of [0, n) (+ the ROC unless [rocOrNone] is negative) at [n]. */
    fun sign(pkt: ByteArray, n: Int, rocOrNone: Long) {
        hmac(pkt, n, rocOrNone)
        System.arraycopy(digest, 0, pkt, n, TAG_LEN)
    }

    /** Constant-time comparison of the tag at [n] against a fresh HMAC. */
    fun verify(pkt: ByteArray, n: Int, rocOrNone: Long): Boolean {
        hmac(pkt, n, rocOrNone)
        var diff = 0
        // All ten bytes are always compared with no early exit, so the timing does not show how
        // many bytes matched.
        for (i in 0 until TAG_LEN) diff = diff or (digest[i].toInt() xor pkt[n + i].toInt())
        return diff == 0
    }

    private fun hmac(pkt: ByteArray, n: Int, rocOrNone: Long) {
        mac.update(pkt, 0, n)
        if (rocOrNone >= 0) {
            // The 4-byte ROC is authenticated after the packet bytes; SRTCP passes -1 and skips
            // this step.
            putBe32(roc, 0, rocOrNone)
            mac.update(roc)
        }
        // doFinal also resets mac, so the next call starts a fresh HMAC with the same key.
        mac.doFinal(digest, 0)
    }
}
