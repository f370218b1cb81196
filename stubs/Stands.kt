// Stand-in entry point: starts every stand-in (MCX server, IdMS, GMS, files) on 127.0.0.1 and prints the app's setup link.
package org.pellenia.mcx.stubs

import java.io.Closeable
import java.io.File
import org.pellenia.mcx.android.SetupCode

/** The MCX server stand-in, taking the IdMS stand-in's tokens and the GMS's group members, and the HTTPS stand-ins. */
class Stands(httpPort: Int = 0, sipPort: Int = 0) : Closeable {
    val http = HttpStubs(httpPort)
    val mcx = McxServerStub(domain = HttpStubs.DOMAIN, sipPort = sipPort, verify = http::verify,
        groupsFile = File(StubTls.dir, "groups.json")).also { it.start() }

    /** The setup link that points the app at these stand-ins (the code after the prefix goes in c=). */
    val setupLink: String
        get() = "${SetupCode.SCHEME}:?c=" + SetupCode.encode(http.setupJson(mcx.sipPort).toString()).removePrefix(SetupCode.PREFIX)

    /** Prints where the stand-ins listen, the users and the setup link. */
    fun printAddresses() {
        println("MCX server  sips 127.0.0.1:${mcx.sipPort}")
        println("IdMS        ${http.idmsBaseUrl}\nGMS         ${http.gmsBaseUrl}\nfiles       ${http.filesBaseUrl}")
        println("users       " + http.idms.users.joinToString { "${it.username} / ${it.password}" })
        println("setup link  $setupLink")
    }

    override fun close() {
        mcx.close()
        http.close()
    }

    companion object {
        /** `Stands [httpPort [sipPort]]`: runs until stopped. */
        @JvmStatic fun main(args: Array<String>) {
            Stands(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toInt() ?: 0).printAddresses()
            Thread.currentThread().join()
        }
    }
}
