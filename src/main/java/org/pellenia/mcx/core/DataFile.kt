package org.pellenia.mcx.core

/** A named file carried by a [DataMessage]. */
data class DataFile(val url: String, val name: String, val type: String?, val size: Long?)
