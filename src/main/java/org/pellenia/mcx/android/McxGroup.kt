package org.pellenia.mcx.android

/** A resolved MCX group. */
data class McxGroup(val uri: String, val name: String)
