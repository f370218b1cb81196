/*
 * Tests how setup codes become a stored Provisioning. A code or a setup link is saved, read back,
 * and turned into client config, group names, contacts and PTT intents. Damaged or invalid codes
 * are refused with a readable message and leave the installed setup in place. A corrupt stored
 * setup raises an error distinct from having none. The provisioned CA alone decides which TLS
 * servers are trusted.
 */
package org.pellenia.mcx.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pellenia.mcx.stubs.StubTls
import org.robolectric.RobolectricTestRunner

/** Setup codes: decoded, kept and read back; damaged ones refused with what the operator should do. */
@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * A complete, valid setup. Tests break one field at a time with put. It has no mcdataPsi, and
     * its second group has no name.
     */
    private fun json() = JSONObject()
        .put("sipHost", "127.0.0.1").put("sipPort", 5061).put("domain", "mcx.test")
        .put("mcpttPsi", "sip:mcptt@mcx.test").put("mcvideoPsi", "sip:video@mcx.test")
        .put("idmsBaseUrl", "https://127.0.0.1:8443/idms/").put("clientId", "pellenia-mcx")
        .put("redirectUri", "org.pellenia.mcx:/callback")
        .put("gmsBaseUrl", "https://127.0.0.1:8443/gms").put("filesBaseUrl", "https://127.0.0.1:8443/files")
        .put("ca", StubTls.caPem)
        .put("groups", JSONArray().put(JSONObject().put("uri", "sip:g1@mcx.test").put("name", "Ops"))
            .put(JSONObject().put("uri", "sip:g2@mcx.test")))
        .put("contacts", JSONArray().put(JSONObject().put("uri", "sip:alice@mcx.test").put("name", "Alice")))
        .put("pttDownActions", JSONArray().put("vendor.PTT_DOWN")).put("pttUpActions", JSONArray().put("vendor.PTT_UP"))

    @Test fun setupLinkInstalledAndLoadedBack() {
        // Before anything is saved, load reports NotProvisioned.
        assertThrows(NotProvisioned::class.java) { Provisioning.load(ctx) }
        // A setup link carries the encoded code without its PREFIX after "?c=". save accepts this
        // form as well as the bare code.
        val link = "org.pellenia.mcx.setup:?c=" + SetupCode.encode(json().toString()).removePrefix(SetupCode.PREFIX)
        assertEquals("127.0.0.1", Provisioning.save(ctx, link).sipHost)

        val p = Provisioning.load(ctx)
        val config = p.clientConfig()
        assertEquals(listOf("127.0.0.1", 5061, "mcx.test", "sip:mcptt@mcx.test", "sip:mcdata@mcx.test", "sip:video@mcx.test"),
            listOf(config.sipHost, config.sipPort, config.domain, config.mcpttPsi, config.mcdataPsi, config.mcvideoPsi))
        // The trailing slash of the configured idmsBaseUrl is dropped.
        assertEquals("https://127.0.0.1:8443/idms", p.idmsBaseUrl)
        assertEquals("127.0.0.1", p.idmsHost)
        // A group without a name takes its URI as its name. groupName likewise falls back to the
        // URI for a group that is not provisioned.
        assertEquals(listOf(McxGroup("sip:g1@mcx.test", "Ops"), McxGroup("sip:g2@mcx.test", "sip:g2@mcx.test")), p.groups)
        assertEquals("Ops", p.groupName("sip:g1@mcx.test"))
        assertEquals("sip:g9@mcx.test", p.groupName("sip:g9@mcx.test"))
        assertTrue(p.isProvisionedGroup("sip:g2@mcx.test") && !p.isProvisionedGroup("sip:g9@mcx.test"))
        assertEquals(listOf("Alice"), p.contacts.map { it.name })
        assertEquals(listOf("vendor.PTT_DOWN", "vendor.PTT_UP"), p.pttDownActions + p.pttUpActions)
    }

    @Test fun damagedCodesAreRefusedAndKeepTheInstalledOne() {
        // This installs a good setup. Every refused save below must leave it readable, which the
        // final load checks.
        Provisioning.save(ctx, SetupCode.encode(json().toString()))
        val code = SetupCode.encode(json().toString())
        fun refusal(text: String) = assertThrows(Exception::class.java) { Provisioning.save(ctx, text) }.message
        // Replacing the last character of the code with '!' makes it undecodable.
        assertEquals("This setup code is damaged: copy it again.", refusal(code.dropLast(1) + "!"))
        // Truncated JSON gives the same message as a broken encoding.
        assertEquals("This setup code is damaged: copy it again.", refusal(SetupCode.encode("{\"sipHost\": ")))
        // A blank sipHost counts as missing.
        assertEquals("The setup code has no sipHost.", refusal(SetupCode.encode(json().put("sipHost", " ").toString())))
        assertEquals("The setup code's gmsBaseUrl is not an https address.",
            refusal(SetupCode.encode(json().put("gmsBaseUrl", "http://127.0.0.1/gms").toString())))
        assertEquals("The certificate in the setup code cannot be read.",
            refusal(SetupCode.encode(json().put("ca", "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----").toString())))
        assertEquals("127.0.0.1", Provisioning.load(ctx).sipHost)
    }

    @Test fun storedSetupThatNoLongerReadsIsNotMistakenForNone() {
        // Writes unparsable JSON straight under the "setup" key of the provisioning preferences.
        ctx.getSharedPreferences("pellenia-mcx-provisioning", Context.MODE_PRIVATE).edit().putString("setup", "{").commit()
        val e = assertThrows(ProvisioningException::class.java) { Provisioning.load(ctx) }
        // A stored setup that fails to parse must not pass for an empty store.
        assertTrue(e !is NotProvisioned)
    }

    @Test fun tlsTrustsTheProvisionedCaOnly() {
        // preview builds a Provisioning from a code without storing it.
        val p = Provisioning.preview(SetupCode.encode(json().toString()))
        val server = StubTls.serverContext.serverSocketFactory.createServerSocket(0) as SSLServerSocket
        // Accepts two connections. The first completes the handshake and writes one byte.
        // runCatching absorbs the second, whose handshake fails, so the thread can end.
        thread { repeat(2) { runCatching { (server.accept() as SSLSocket).use { it.startHandshake(); it.outputStream.write(1) } } } }
        server.use {
            (p.sslContext.socketFactory.createSocket("127.0.0.1", it.localPort) as SSLSocket).use { s ->
                assertEquals(1, s.inputStream.read())
                assertEquals("TLSv1.3", s.session.protocol)
            }
            val other = Provisioning.preview(SetupCode.encode(json().put("ca", OTHER_CA).toString()))
            assertThrows(SSLHandshakeException::class.java) {
                (other.sslContext.socketFactory.createSocket("127.0.0.1", it.localPort) as SSLSocket).use { s -> s.startHandshake() }
            }
        }
    }

    private companion object {
        /** A self-signed CA that signed nothing of the stand-ins. */
        val OTHER_CA = """
            -----BEGIN CERTIFICATE-----
            MIIBSjCB8aADAgECAgkA227kuVejwuswCgYIKoZIzj0EAwIwEDEOMAwGA1UEAxMF
            b3RoZXIwIBcNMjYxMjE2MTI1NDAzWhgPMjA4MTA5MTgxMjU0MDNaMBAxDjAMBgNV
            BAMTBW90aGVyMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEqmFoa+uioddCrUqR
            qKOWpCQ+roFU/Oa0yaSa5UA7V4KDiW2JcNvzjwjjB7AaIBqq0gwBNq4KiSks0lq9
            RaiP7qMyMDAwHQYDVR0OBBYEFCwX2ABwPQqB7CwrLxC1ZSitvQgfMA8GA1UdEwEB
            /wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgUXZQnluWLAgpAOnvjcDTt+1gWAmx
            +HvMwwern24j7owCIQCrzH+rqqxIC8maqiZ/6O2z89NI4SM2uqyEHi3Vs+gH+A==
            -----END CERTIFICATE-----
        """.trimIndent()
    }
}
