// Stand-in: the device's AndroidKeyStore, which Robolectric lacks — a JCA provider under that name whose KeyStore
// and KeyGenerator make AES keys from a KeyGenParameterSpec and keep them in memory (no StrongBox, no TEE).
package org.pellenia.mcx.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/** Registered once with [install]; keys live as long as the process, like a keystore that survives app restarts. */
object AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "in-memory stand-in of the AndroidKeyStore") {
    private fun readResolve(): Any = AndroidKeyStoreStub

    internal val stored = ConcurrentHashMap<String, Pair<SecretKey, Date>>()

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** Adds the provider, replacing one left by another Robolectric sandbox (other classes, same name). */
    fun install() {
        val current = Security.getProvider(name)
        if (current === this) return
        if (current != null) Security.removeProvider(name)
        Security.addProvider(this)
    }

    /** The KeyStore type: aliases to secret keys; no certificates. */
    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = stored[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = stored[alias]?.second
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            stored[alias] = (key as SecretKey) to Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(stored.keys.toList())
        override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
        override fun engineSize() = stored.size
        override fun engineIsKeyEntry(alias: String) = stored.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
    }

    /** AES keys of the spec's size, stored under the spec's alias as they are made. */
    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random: SecureRandom? = null

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("the AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("not a KeyGenParameterSpec")
            this.random = random
        }

        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialized")
            val key = KeyGenerator.getInstance("AES").run {
                if (s.keySize > 0) init(s.keySize, random ?: SecureRandom()) else init(random ?: SecureRandom())
                generateKey()
            }
            stored[s.keystoreAlias] = key to Date()
            return key
        }
    }
}
