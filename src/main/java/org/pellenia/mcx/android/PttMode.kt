package org.pellenia.mcx.android

/** How a PTT key works: held down to talk, or pressed once to start and once to stop. */
enum class PttMode { Hold, Toggle }
