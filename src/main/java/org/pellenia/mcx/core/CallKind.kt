package org.pellenia.mcx.core

/** Kind of call the current session is. */
enum class CallKind { Chat, Prearranged, Broadcast, Private }
