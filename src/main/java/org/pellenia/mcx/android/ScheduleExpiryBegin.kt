/*
 * Calls the service's begin as a suspending job, ignoring the scope it receives.
 */
package org.pellenia.mcx.android

import kotlinx.coroutines.CoroutineScope

private class ScheduleExpiryBegin(
    private val service: McxService,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.begin()
    }
}
