/*
 * Checks PKCE challenge derivation against a known verifier and challenge pair, the length of a
 * generated verifier and the refusal of a short one. It then checks the Ids helpers: reading a
 * JWT's exp claim as milliseconds, masking a URI and replacing a control character.
 */
package org.pellenia.mcx.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import java.util.Base64

class PkceIdsTest {
    @Test
    fun pkceChallengeIsS256() {
        // RFC 7636 appendix B.
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", Pkce.challenge("dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"))
        // A generated verifier is 43 characters long and must itself be accepted by challenge.
        assertEquals(43, Pkce.verifier().length)
        Pkce.challenge(Pkce.verifier())
        try {
            Pkce.challenge("short"); fail()
        } catch (e: IllegalArgumentException) {}
    }

    @Test
    fun theTokenExpiryIsReadFromTheJwt() {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val jwt = { claims: String -> "e30." + b64.encodeToString(claims.toByteArray()) + ".sig" }
        // exp 1700000000 s becomes 1,700,000,000,000 ms; spaces around the colon are accepted.
        assertEquals(1_700_000_000_000L, Ids.jwtExpiryMillis(jwt("{\"sub\":\"a\", \"exp\" : 1700000000}")))
        assertNull(Ids.jwtExpiryMillis(jwt("{\"sub\":\"a\"}")))
        assertNull(Ids.jwtExpiryMillis("opaque"))
        // Keeps the four characters before the @ and masks the rest.
        assertEquals("***5678", Ids.mask("sip:user5678@h"))
        assertEquals("a?b", Ids.clean("a\nb"))
    }
}
