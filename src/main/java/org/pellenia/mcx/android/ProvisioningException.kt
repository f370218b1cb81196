package org.pellenia.mcx.android

/** The provisioning is missing or cannot be used; the message is shown to the user. */
open class ProvisioningException(message: String) : Exception(message)
