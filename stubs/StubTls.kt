// Stand-in: the TLS material of the test servers (IdMS, GMS, files, MCX) — a test CA and its server certificate for 127.0.0.1/localhost.
package org.pellenia.mcx.stubs

import java.io.File
import java.security.KeyStore
import java.security.cert.CertificateFactory
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * stub-tls.p12 (password "changeit") holds the server key with its chain (alias "server") and the CA (alias "ca");
 * stub-ca.pem is the CA alone. Both were made once with keytool (EC P-256, valid 2026..2055; the server certificate
 * has SAN IP:127.0.0.1 and DNS:localhost). The folder is the system property mcx.stubs.dir, else ./stubs.
 */
object StubTls {
    /** The stubs' folder (also holds users.json and groups.json). */
    internal val dir = File(System.getProperty("mcx.stubs.dir") ?: "stubs")
    private val password = "changeit".toCharArray()

    /** Server side: certificate for 127.0.0.1 and localhost, issued by the stubs' test CA, TLS 1.3. */
    val serverContext: SSLContext by lazy {
        val ks = KeyStore.getInstance("PKCS12")
        File(dir, "stub-tls.p12").inputStream().use { ks.load(it, password) }
        ks.deleteEntry("ca")
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, password)
        SSLContext.getInstance("TLSv1.3").apply { init(kmf.keyManagers, null, null) }
    }

    /** The test CA certificate as PEM (what a setup code carries to the app). */
    val caPem: String by lazy { File(dir, "stub-ca.pem").readText() }

    /** Client side: an SSLContext trusting only that CA (for tests that build clients by hand). */
    val clientContext: SSLContext by lazy {
        val ca = CertificateFactory.getInstance("X.509").generateCertificate(caPem.byteInputStream())
        val ks = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null); setCertificateEntry("ca", ca) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(ks)
        SSLContext.getInstance("TLSv1.3").apply { init(null, tmf.trustManagers, null) }
    }
}
