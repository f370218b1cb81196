package org.pellenia.mcx.android

/** A resolved MCX contact. */
data class McxContact(val uri: String, val name: String)
