package org.pellenia.mcx.core.sip

const val MCPTT_ACCEPT_CONTACT = ""
const val MCPTT_INFO_TYPE = ""
const val MCVIDEO_INFO_TYPE = ""
const val MULTIPART_BOUNDARY = ""
