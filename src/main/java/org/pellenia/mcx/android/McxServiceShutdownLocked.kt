/*
 * Tears down an McxClient: it leaves any active call group, then unregisters only when registered.
 * Each failure is logged, so a failed leave still lets unregister run. The whole sequence is
 * capped at three seconds, and clearing the vault is a separate step.
 */
package org.pellenia.mcx.android

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

import org.pellenia.mcx.core.McxClient
import org.pellenia.mcx.core.Registration

/** Leave any active group, then unregister - governed by the one teardown deadline. */
internal suspend fun McxService.leaveAndUnregister(c: McxClient) {
    if (c.state.value.call != null) {
        try { c.leaveGroup(byUser = true) } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { AppLog.failure("leave failed", e) }
    }
    // State is read again after leaving, so unregister is skipped once registration is gone.
    if (c.state.value.registration != Registration.Registered) return
    try { c.unregister() } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) { AppLog.failure("unregister failed", e) }
}

/** Run the teardown under the single deadline; a stall abandons it rather than hanging. */
internal suspend fun McxService.shutdownLockedWithTimeout(c: McxClient) {
    // A timeout yields null and returns normally, so callers continue shutdown either way.
    withTimeoutOrNull(3_000L) { leaveAndUnregister(c) }
}

/** Drop the stored tokens. */
internal fun McxService.clearVault() {
    vault.clear()
}
