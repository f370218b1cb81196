package org.pellenia.mcx.core.floor

/** Thrown when a floor message can't be parsed. */
class FloorParseException(message: String) : Exception(message)
