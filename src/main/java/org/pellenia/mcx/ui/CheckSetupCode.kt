/*
 * Either outcome clears the busy flag: success stores the previewed SIP host, as the server to
 * confirm, and its domain; failure drops the host and records an error.
 */
package org.pellenia.mcx.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import org.pellenia.mcx.android.Provisioning

/** Previews a setup code on the IO dispatcher and applies the result to the setup state. */
suspend fun checkSetupCode(model: McxViewModel, code: String) {
    withContext(Dispatchers.IO) {
        // Preview errors are caught so they become setup-state messages instead of propagating.
        runCatching { Provisioning.preview(code) }
    }.onSuccess { info ->
        model._setup.update { it.copy(busy = false, confirmServer = info.sipHost, domain = info.domain) }
    }.onFailure { e ->
        model._setup.update {
            it.copy(busy = false, confirmServer = null, error = e.message ?: "This setup code is not valid.")
        }
    }
}
