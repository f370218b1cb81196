/*
 * Constants the request builders share: the Accept-Contact value, both info part types and the
 * multipart boundary.
 */
package org.pellenia.mcx.core.sip

const val MCPTT_ACCEPT_CONTACT = "*;+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mcptt\";require;explicit"
const val MCPTT_INFO_TYPE = "application/vnd.3gpp.mcptt-info+xml"
const val MCVIDEO_INFO_TYPE = "application/vnd.3gpp.mcvideo-info+xml"
const val MULTIPART_BOUNDARY = "mcx"
