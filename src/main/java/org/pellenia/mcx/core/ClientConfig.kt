package org.pellenia.mcx.core

/**
 * SIP registration parameters handed to the client core.
 *
 * @property sipHost SIP registrar host/IP
 * @property sipPort SIP port
 * @property domain  SIP domain after the `@`
 * @property mcpttPsi group-call (MCPTT) PSI
 * @property userAgent SIP User-Agent header value
 * @property mcdataPsi MCData PSI, `sip:mcdata@$domain` by default
 * @property mcvideoPsi MCVideo PSI, `sip:mcvideo@$domain` by default
 */
data class ClientConfig(
    val sipHost: String,
    val sipPort: Int,
    val domain: String,
    val mcpttPsi: String,
    val userAgent: String = "PelleniaCore-MCX-Android/0.1",
    val mcdataPsi: String = "sip:mcdata@$domain",
    val mcvideoPsi: String = "sip:mcvideo@$domain",
)
