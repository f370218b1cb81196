package org.pellenia.mcx.ui

/** Another group the user is participating in besides the current call (e.g. an emergency). */
data class ElsewhereUi(val groupUri: String, val text: String, val emergency: Boolean)
