/*
 * The deployment configuration that a setup code carries: the MCX server, its PSIs, the IdMS,
 * GMS and files servers, the CA that signs them, the provisioned groups and contacts and the
 * vendor PTT broadcasts. The code's JSON is checked when it is read, kept as it came in private
 * SharedPreferences, and read back by load.
 */
package org.pellenia.mcx.android

import android.content.Context
import java.net.URI
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.pellenia.mcx.core.ClientConfig

/** Where and how this phone reaches PELLENIA Core MCX. */
class Provisioning private constructor(json: JSONObject) {
    val sipHost: String = json.required("sipHost")
    val sipPort: Int = json.optInt("sipPort", 5061).also {
        if (it !in 1..65535) throw ProvisioningException("The setup code names no valid SIP port.")
    }
    val domain: String = json.required("domain")
    val mcpttPsi: String = json.required("mcpttPsi")
    val mcdataPsi: String? = json.optString("mcdataPsi").ifEmpty { null }
    val mcvideoPsi: String? = json.optString("mcvideoPsi").ifEmpty { null }

    /** Base URLs without a trailing slash; the clients append their paths. */
    val idmsBaseUrl: String = json.url("idmsBaseUrl")
    val gmsBaseUrl: String = json.url("gmsBaseUrl")
    val filesBaseUrl: String = json.url("filesBaseUrl")

    /** The host of the IdMS: the one name the HTTPS clients accept. */
    val idmsHost: String = URI.create(idmsBaseUrl).host

    val clientId: String = json.required("clientId")
    val redirectUri: String = json.required("redirectUri")

    val groups: List<McxGroup> = json.entries("groups").map { McxGroup(it.first, it.second) }
    val contacts: List<McxContact> = json.entries("contacts").map { McxContact(it.first, it.second) }

    /** Vendor broadcast actions that press and release PTT. */
    val pttDownActions: List<String> = json.strings("pttDownActions")
    val pttUpActions: List<String> = json.strings("pttUpActions")

    private val ca: List<X509Certificate> = json.required("ca").let { pem ->
        try {
            CertificateFactory.getInstance("X.509").generateCertificates(pem.byteInputStream())
                .map { it as X509Certificate }
        } catch (e: Exception) {
            emptyList()
        }.ifEmpty { throw ProvisioningException("The certificate in the setup code cannot be read.") }
    }

    /** TLS that trusts the provisioned CA and nothing else. */
    val sslContext: SSLContext by lazy {
        val store = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null, null) }
        ca.forEachIndexed { i, cert -> store.setCertificateEntry("ca$i", cert) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(store)
        SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) }
    }

    fun clientConfig(): ClientConfig {
        val config = ClientConfig(sipHost, sipPort, domain, mcpttPsi)
        return config.copy(
            mcdataPsi = mcdataPsi ?: config.mcdataPsi,
            mcvideoPsi = mcvideoPsi ?: config.mcvideoPsi,
        )
    }

    /** The provisioned name of a group, else its URI. */
    fun groupName(uri: String): String = groups.firstOrNull { it.uri == uri }?.name ?: uri

    fun isProvisionedGroup(uri: String): Boolean = groups.any { it.uri == uri }

    companion object {
        private const val PREFS = "pellenia-mcx-provisioning"
        private const val KEY = "setup"

        /** The provisioning a setup code (or setup link) carries, checked but not stored. */
        fun preview(code: String): Provisioning = parse(SetupCode.decode(code))

        /** Checks the code and keeps it; the next [load] returns it. */
        fun save(ctx: Context, code: String): Provisioning {
            val json = SetupCode.decode(code)
            val prov = parse(json)
            val kept = prefs(ctx).edit().putString(KEY, json).commit()
            if (!kept) throw ProvisioningException("The setup could not be kept.")
            return prov
        }

        /**
         * The stored provisioning.
         * @throws NotProvisioned when no setup code was installed yet.
         * @throws ProvisioningException when the stored one cannot be used.
         */
        fun load(ctx: Context): Provisioning {
            val json = prefs(ctx).getString(KEY, null) ?: throw NotProvisioned()
            return parse(json)
        }

        private fun prefs(ctx: Context) =
            ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        private fun parse(json: String): Provisioning = try {
            Provisioning(JSONObject(json))
        } catch (e: JSONException) {
            throw ProvisioningException("This setup code is damaged: copy it again.")
        } catch (e: IllegalArgumentException) {
            throw ProvisioningException("The setup code names an address that cannot be used.")
        }

        private fun JSONObject.required(key: String): String =
            optString(key).trim().ifEmpty { throw ProvisioningException("The setup code has no $key.") }

        private fun JSONObject.url(key: String): String {
            val url = required(key).trimEnd('/')
            if (!url.startsWith("https://") || URI.create(url).host.isNullOrEmpty()) {
                throw ProvisioningException("The setup code's $key is not an https address.")
            }
            return url
        }

        private fun JSONObject.strings(key: String): List<String> {
            val array = optJSONArray(key) ?: return emptyList()
            return (0 until array.length()).map { array.getString(it) }.filter { it.isNotBlank() }
        }

        /** (uri, name) of each entry; a blank name falls back to the uri. */
        private fun JSONObject.entries(key: String): List<Pair<String, String>> {
            val array: JSONArray = optJSONArray(key) ?: return emptyList()
            return (0 until array.length()).map {
                val entry = array.getJSONObject(it)
                val uri = entry.required("uri")
                uri to entry.optString("name").trim().ifEmpty { uri }
            }
        }
    }
}
