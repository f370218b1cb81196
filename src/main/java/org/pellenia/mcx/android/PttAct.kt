package org.pellenia.mcx.android

/** What a PTT button event does to the floor. */
enum class PttAct { Toggle, Press, Release }
