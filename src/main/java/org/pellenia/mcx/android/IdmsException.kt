package org.pellenia.mcx.android

/** An IdMS failure. */
open class IdmsException(message: String) : Exception(message)
