/*
 * A suspending job that loads the deployment provisioning from the service's application context;
 * its result may be null.
 */
package org.pellenia.mcx.android

import kotlinx.coroutines.CoroutineScope

/** Begin: the deployment's configuration. */
private class BeginProvisioningLoader(
    private val service: McxService,
) : suspend (CoroutineScope) -> Provisioning? {

    override suspend fun invoke(scope: CoroutineScope) = Provisioning.load(service.applicationContext)
}
