/*
 * Tests TokenVault's stored session. It must be encrypted in the vault's preferences and read back
 * intact. A tampered blob is refused and erased. A session near expiry is kept only while it has a
 * refresh token.
 */
package org.pellenia.mcx.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pellenia.mcx.stubs.AndroidKeyStoreStub
import org.robolectric.RobolectricTestRunner

/** The stored session: encrypted at rest, dropped when tampered with or run out. */
@RunWith(RobolectricTestRunner::class)
class TokenVaultTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = ctx.getSharedPreferences("pellenia-mcx-vault", Context.MODE_PRIVATE)
    /**
     * A fixed clock in milliseconds, so expiry checks do not depend on the real time.
     */
    private val now = 1_800_000_000_000L

    @Before fun keystore() = AndroidKeyStoreStub.install()

    @Test fun sessionSavedEncryptedLoadedBackAndATamperedOneErased() {
        val s = Session("header.payload.signature", now + 3_600_000, "sip:alice@mcx.test", "refresh-1")
        TokenVault(ctx).save(s)
        // No stored value may contain the MCPTT ID in plain text.
        assertFalse(prefs.all.values.joinToString().contains("alice"))
        assertEquals(s, TokenVault(ctx).load(now))

        val blob = prefs.getString("session", null)!!
        // Changes the first character of the stored blob to a different letter, so decryption or
        // its integrity check fails.
        prefs.edit().putString("session", (if (blob[0] == 'A') "B" else "A") + blob.drop(1)).commit()
        assertNull(TokenVault(ctx).load(now))
        assertNull(prefs.getString("session", null))
    }

    @Test fun runOutSessionDroppedUnlessItCanBeRenewed() {
        val vault = TokenVault(ctx)
        // Expires 30 s after now. It still loads while it carries a refresh token.
        val renewable = Session("t", now + 30_000, "sip:bob@mcx.test", "refresh-2")
        vault.save(renewable)
        assertEquals(renewable, vault.load(now))
        vault.save(renewable.copy(refreshToken = null))
        assertNull(vault.load(now))
        // Even an earlier clock finds nothing, so the dropped session was erased and not merely
        // refused.
        assertNull(vault.load(now - 3_600_000))
    }
}
