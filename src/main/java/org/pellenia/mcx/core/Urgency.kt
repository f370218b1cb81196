package org.pellenia.mcx.core

/** The urgency a talker marks on a call. */
enum class Urgency { Normal, ImminentPeril, Emergency }
