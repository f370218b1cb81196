/*
 * Holds a master key and salt, creates fresh random ones, and converts them to and from the SDES
 * a=crypto text. Input arrays are copied in the constructor, and temporary buffers of key material
 * are zeroed once the key is built.
 */
package org.pellenia.mcx.core.media

import java.security.SecureRandom
import java.util.Base64

/** An SDES SRTP cipher key: a 16-octet master key with its 14-octet master salt. */
class SrtpKey(key: ByteArray, salt: ByteArray) {

    /**
     * Copies are taken, so later changes to the caller's arrays do not alter this key.
     */
    internal val key = key.copyOf()
    internal val salt = salt.copyOf()

    init {
        require(key.size == KEY_LEN && salt.size == SALT_LEN) {
            "an SRTP master key is 16 octets and its salt 14"
        }
    }

    /**
     * The SDES `a=crypto` attribute value declaring this key under [tag]: the
     * suite, the base64 `key-salt` item and no optional parameters.
     */
    fun sdes(tag: Int = 1): String =
        "$tag $SUITE inline:" + Base64.getEncoder().encodeToString(key + salt)

    /** A key is never printed, so it cannot land in logs. */
    override fun toString(): String = "SrtpKey(***)"

    companion object {
        /** The one crypto suite this key serves. */
        const val SUITE = "AES_CM_128_HMAC_SHA1_80"
        const val KEY_LEN = 16
        const val SALT_LEN = 14

        private val rng = SecureRandom()

        /** A fresh random master key. */
        fun random(): SrtpKey {
            // A single 30-byte draw is split into key then salt, the same order that sdes writes
            // and parseSdes reads.
            val material = ByteArray(KEY_LEN + SALT_LEN).also(rng::nextBytes)
            return SrtpKey(material.copyOfRange(0, KEY_LEN), material.copyOfRange(KEY_LEN, material.size))
                .also { material.fill(0) }
        }

        /**
         * Parse an SDES `a=crypto` value into the crypto tag and its key, or
         * null when it is not one accepted here: any suite but [SUITE], a
         * key-method other than `inline`, an MKI, session parameters or other
         * trailing fields, or key material of the wrong size.
         */
        @Suppress("ReturnCount")
        fun parseSdes(value: String): Pair<Int, SrtpKey>? {
            // Splitting on any whitespace run means that extra session parameters add fields and
            // fail the size check below.
            val fields = value.trim().split(WS)
            // tag SP suite SP key-param
            if (fields.size != 3 || fields[1] != SUITE || !fields[2].startsWith("inline:")) return null
            // Negative numbers parse but fail the range check; the upper bound allows at most nine
            // digits.
            val tag = fields[0].toIntOrNull()?.takeIf { it in 0..999_999_999 } ?: return null
            val params = fields[2].removePrefix("inline:").split('|')
            // One extra part without a colon, such as a lifetime "2^20", is tolerated and ignored;
            // "1:4" or a third part gives null.
            if (params.size > 2 || (params.size == 2 && ':' in params[1])) return null // an MKI (value:length) is refused
            val material = try {
                Base64.getDecoder().decode(params[0])
            } catch (e: IllegalArgumentException) {
                return null
            }
            // Exactly 30 decoded bytes are required, which is 40 base64 characters.
            if (material.size != KEY_LEN + SALT_LEN) return null
            val key = SrtpKey(material.copyOfRange(0, KEY_LEN), material.copyOfRange(KEY_LEN, material.size))
            // Zeroed once the constructor has copied out the key and the salt.
            material.fill(0)
            return tag to key
        }

        private val WS = Regex("\\s+")
    }
}
