package org.pellenia.mcx.core.mcdata

/** Malformed MCData wire data. */
class McDataException(message: String) : Exception(message)
