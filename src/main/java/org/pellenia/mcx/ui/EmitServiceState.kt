/*
 * Feeds a UI state flow from a service that may be absent.
 */
package org.pellenia.mcx.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

import org.pellenia.mcx.android.McxService
import org.pellenia.mcx.android.McxUiState

/**
 * Re-emits the live service state, or a default state while there is no service.
 */
internal suspend fun FlowCollector<McxUiState>.emitServiceState(service: McxService?) {
    // With no service, one default McxUiState is emitted and the call then returns.
    emitAll(service?.state ?: flowOf(McxUiState()))
}
