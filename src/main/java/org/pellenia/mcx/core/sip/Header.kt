package org.pellenia.mcx.core.sip

/** One SIP header line: its [name] as written and its [value]. */
data class Header(val name: String, val value: String)
