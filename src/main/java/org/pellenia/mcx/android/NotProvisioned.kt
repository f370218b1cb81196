package org.pellenia.mcx.android

/**
 * The phone is not connected to a server yet.
 */
internal class NotProvisioned :
    ProvisioningException("This phone is not connected to a PELLENIA Core MCX server yet")
