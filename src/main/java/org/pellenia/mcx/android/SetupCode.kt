/*
 * Turns pasted operator text into the JSON configuration and back. decode trims the text and
 * bounds its length, then takes the code from a setup link or strips the prefix. It removes
 * whitespace and trailing padding, base64url-decodes to UTF-8 and accepts only text opening with a
 * brace. encode writes unpadded URL-safe base64 behind the prefix, so decode reads its output back
 * unchanged while the line stays within MAX_CHARS.
 */
package org.pellenia.mcx.android

import java.util.Base64

/**
 * The setup code: a single line carrying the app's JSON configuration,
 * base64url-encoded behind a tagged prefix. It adds no cryptography of
 * its own.
 */
object SetupCode {
    /**
     * Matched case-sensitively at the very start of the trimmed text, so anything pasted before it
     * gets the text rejected.
     */
    const val PREFIX = "TOSSIMCX1."
    /** Deep-link scheme of the setup link form. */
    const val SCHEME = "org.pellenia.mcx.setup"

    /** Longest pasted text accepted. */
    const val MAX_CHARS = 16384

    /**
     * Every rejection in decode is this type, with a message meant for the operator.
     */
    class Invalid(message: String) : IllegalArgumentException(message)

    /**
     * Recover the JSON payload from whatever the operator pasted: the
     * bare line, the line with everything reflowed or line-wrapped, or
     * the setup link (org.pellenia.mcx.setup:?c=&hellip;). Whitespace inside
     * the code is ignored, so wrapped rows do not matter; a code with no
     * prefix at all is rejected with a message naming the prefix the
     * operator has to find.
     */
    fun decode(text: String): String {
        val compact = text.trim()
        if (compact.isEmpty()) throw Invalid("Paste the setup code from your NMS (PELLENIA Core, MCX).")
        /**
         * The limit applies before whitespace inside the code is removed, so line breaks in a
         * wrapped code count toward it.
         */
        if (compact.length > MAX_CHARS) throw Invalid("This setup code is too long.")
        val code = when {
            // Only the first c= parameter after ? or & is used, and its value ends at the first
            // character outside the URL-safe alphabet and =.
            compact.startsWith("$SCHEME:") ->
                Regex("[?&]c=([A-Za-z0-9_=-]+)").find(compact)?.groupValues?.get(1)
                    ?: throw Invalid("This setup link has no code.")
            compact.startsWith(PREFIX) -> compact.removePrefix(PREFIX)
            else -> throw Invalid("This is not a PELLENIA MCX setup code: it starts with $PREFIX")
        }
        // Line breaks and spaces survived copy/paste of line-wrapped
        // text; the URL-safe alphabet has nothing else to strip.
        val unwrapped = code.filterNot(Char::isWhitespace)
        // Padding is dropped so that missing or partial padding does not
        // fail the decode; the decoder accepts unpadded input.
        val bare = unwrapped.trimEnd('=')
        val json = try {
            // For example, the payload {} encodes to e30, so the prefix followed by e30, by e30=
            // or by e3 and 0 on two rows all decode to {}. Bytes that are not valid UTF-8 do not
            // throw here; they become replacement characters, and the brace check below rejects
            // most such junk.
            String(Base64.getUrlDecoder().decode(bare), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            // Raised for characters outside the URL-safe alphabet, or when one character is left
            // over after the groups of four.
            throw Invalid("This setup code is damaged: copy it again.")
        }
        // Only a JSON object is a plausible payload: this catches a decode
        // that succeeded by luck on clipboard junk and fails politely.
        if (!json.trimStart().startsWith("{")) {
            throw Invalid("This setup code is damaged: copy it again.")
        }
        return json
    }

    /** JSON payload to the prefixed setup code line. */
    fun encode(json: String): String =
        PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray(Charsets.UTF_8))
}
