/*
 * Saves one session as a JSON blob. The blob is encrypted with AES-GCM under an AndroidKeyStore
 * key that is created on first use, and the base64 IV and ciphertext are stored in private
 * SharedPreferences. load reverses these steps and erases the blob when it cannot be read or has
 * expired and cannot be renewed. Every public operation is synchronized on the instance, so saves,
 * loads and clears never interleave. The last user name sits in the same preferences as plain
 * text, apart from the encrypted blob.
 */
package org.pellenia.mcx.android

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.KeyStore
import java.security.ProviderException
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Keeps the session under a Keystore key (StrongBox where available, the TEE
 * otherwise).
 *
 * Only the session blob (access token, expiry, MCPTT id, optional refresh
 * token) is persisted — AES-256-GCM under a non-exportable Keystore key.
 */
class TokenVault(context: Context) {
    /**
     * Using the application context keeps the vault from holding on to an Activity.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Synchronous write: the session is on disk once this returns.
     */
    @Synchronized
    fun save(session: Session) {
        val json = JSONObject()
            .put("accessToken", session.accessToken)
            .put("expiresAt", session.expiresAtMillis)
            .put("mcpttId", session.mcpttId)
        // The refresh token is written only when it is non-null. load turns a missing or empty
        // value back into null, so an empty refresh token comes back as null.
        session.refreshToken?.let { json.put("refreshToken", it) }
        val plaintext = json.toString().toByteArray(Charsets.UTF_8)
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed in, and the key requires randomized encryption. The provider
            // therefore makes a fresh IV on each save, which is read back through cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, key())
            // The AAD ties the ciphertext to a fixed label. Decrypting with a different label
            // fails the GCM tag check.
            cipher.updateAAD(AAD)
            val encrypted = cipher.doFinal(plaintext)
            val b64 = Base64.getEncoder()
            // The IV and the ciphertext go into one edit, so they are replaced together.
            prefs.edit()
                .putString(KEY_IV, b64.encodeToString(cipher.iv))
                .putString(KEY_DATA, b64.encodeToString(encrypted))
                .commit()
        } finally {
            plaintext.fill(0)
        }
    }

    @Synchronized
    fun load(nowMillis: Long = System.currentTimeMillis()): Session? {
        // If either stored value is missing, load returns null and leaves the store as it is.
        val ivB64 = prefs.getString(KEY_IV, null) ?: return null
        val dataB64 = prefs.getString(KEY_DATA, null) ?: return null
        val session: Session
        try {
            val b64 = Base64.getDecoder()
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The same 128-bit tag length and the stored IV must be used for decryption to
            // succeed.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, b64.decode(ivB64)))
            cipher.updateAAD(AAD)
            // doFinal throws when the tag does not match, for example because the data was
            // altered, the AAD is wrong or the key was replaced. The catch below handles this.
            val plaintext = cipher.doFinal(b64.decode(dataB64))
            try {
                val json = JSONObject(String(plaintext, Charsets.UTF_8))
                // getString and getLong throw when a field is missing. That also leads to the
                // clear-and-null path.
                session = Session(
                    accessToken = json.getString("accessToken"),
                    expiresAtMillis = json.getLong("expiresAt"),
                    mcpttId = json.getString("mcpttId"),
                    refreshToken = json.optString("refreshToken").ifEmpty { null },
                )
            } finally {
                plaintext.fill(0)
            }
        } catch (e: Exception) {
            // Tampered blob or lost key — fail closed and discard the blob.
            AppLog.failure("vault unreadable, cleared", e)
            clear()
            return null
        }
        // The session is kept when it is valid, with EXPIRY_MARGIN_MS passed as the margin, or
        // when it is renewable. It is erased only when both checks fail.
        if (!session.isValid(nowMillis, EXPIRY_MARGIN_MS) && !session.renewable) {
            AppLog.info("vault session expired, cleared")
            clear()
            return null
        }
        return session
    }

    @Synchronized
    fun clear() {
        // Only the encrypted session is removed. lastUsername is kept.
        prefs.edit().remove(KEY_IV).remove(KEY_DATA).commit()
    }

    /**
     * The last user name, kept to prefill the login screen; empty when none
     * was stored. Stored values are capped at [MAX_USER] characters.
     */
    var lastUsername: String
        @Synchronized get() = prefs.getString(KEY_USER, null).orEmpty()
        @Synchronized set(value) {
            // The name is cut to MAX_USER characters, so a 200-character name keeps its first 128.
            // apply() writes in the background, unlike the commit() used for the session.
            prefs.edit().putString(KEY_USER, value.take(MAX_USER)).apply()
        }

    /**
     * Returns the key stored under ALIAS. If there is none, it creates one, trying StrongBox first
     * and then the TEE.
     */
    private fun key(): SecretKey {
        // An AndroidKeyStore instance must be loaded with null before getKey can be called.
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        return try {
            generate(strongBox = true)
        } catch (e: StrongBoxUnavailableException) {
            generate(strongBox = false)
        } catch (e: ProviderException) {
            // Some keymasters reject the StrongBox request with a generic
            // ProviderException; retry without it. The key stays in the TEE.
            AppLog.failure("strongbox key refused, using the TEE", e)
            generate(strongBox = false)
        }
    }

    /**
     * Builds a 256-bit AES key for GCM without padding, stored under ALIAS, so later calls to
     * key() find it.
     */
    private fun generate(strongBox: Boolean): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .setIsStrongBoxBacked(strongBox)
            .build()
        // Because the AndroidKeyStore provider is used, the key is made and kept inside the
        // keystore rather than in app memory.
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE).run {
            init(spec)
            generateKey()
        }
    }

    companion object {
        /**
         * If ALIAS changes, a new key is created. Old blobs then fail to decrypt, and load erases
         * them.
         */
        const val ALIAS = "pellenia-mcx-token"
        private const val KEYSTORE = "AndroidKeyStore"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val TAG_BITS = 128
        private const val PREFS = "pellenia-mcx-vault"
        private const val KEY_IV = "iv"
        private const val KEY_DATA = "session"
        private const val KEY_USER = "username"
        private const val MAX_USER = 128
        /**
         * save and load must use the same bytes. If this label changes, every stored blob becomes
         * unreadable and is erased on the next load.
         */
        private val AAD = "pellenia-mcx-session-v1".toByteArray(Charsets.US_ASCII)

        // Treat a token that expires within a minute as already expired.
        const val EXPIRY_MARGIN_MS = 60_000L
    }
}
