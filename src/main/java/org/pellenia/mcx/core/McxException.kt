package org.pellenia.mcx.core

/** An error carrying a status code and message. */
class McxException(val code: Int, message: String) : Exception(message)
