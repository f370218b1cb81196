package org.pellenia.mcx.ui

/** 1:1-callable contacts (the 1:1-eligible set), separate from joinable groups. */
data class ContactItem(val uri: String, val name: String, val canCall: Boolean)
