/*
 * Waits until five minutes before the session ends, then keeps trying a quiet renewal while the
 * session still passes isValid with a 60_000 ms margin. On success, the renewed session is
 * persisted on the IO dispatcher, begin is launched with it and the function returns. On a refusal,
 * missing provisioning or loss of validity, the user gets a reminder, then the code waits for
 * expiry and shuts down with the vault cleared.
 */
package org.pellenia.mcx.android

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Before a renewable session ends, try to renew it quietly in place. When renewal is refused
 * or not possible, remind the user to sign in again, and shut down once the session expires.
 */
internal suspend fun McxService.renewOrExpire(s: Session) {
    // Already inside the five-minute window, the delay is zero and renewal starts at once.
    delay((s.expiresAtMillis - McxService.RENEW_LEAD_MS - System.currentTimeMillis()).coerceAtLeast(0))
    val prov = provisioning
    // Provisioning is read once, so a null value skips renewal entirely.
    while (s.renewable && prov != null && s.isValid(System.currentTimeMillis(), McxService.RENEW_RETRY_STOP_MS)) {
        try {
            val renewed = IdmsLogin(prov).refresh(s)
            withContext(Dispatchers.IO) { persistRenewedSession(renewed) }
            AppLog.info("session renewed quietly")
            scope.launch { notifyRenewedQuietly() }
            return
        } catch (e: IdmsRenewalRefused) {
            AppLog.info("renewal refused: asking for a sign-in")
            break
        } catch (e: CancellationException) {
            // Rethrown first so cancelling this coroutine is never counted as a failed attempt.
            throw e
        } catch (e: IdmsException) {
            delay(McxService.RENEW_RETRY_MS) // retry while the session is still valid
        }
    }
    AppLog.info("session ends soon, asking for a new sign-in")
    publish { it.copy(renewBy = s.expiresAtMillis) }
    notifications.renewReminder(s.expiresAtMillis)
    delay((s.expiresAtMillis - System.currentTimeMillis()).coerceAtLeast(0))
    AppLog.info("session expired")
    // The trailing check compares the current session with s by identity, so only this session's
    // expiry triggers shutdown.
    shutdown(
        ServicePhase.SignInRequired,
        "Your session has expired. Sign in again.",
        clearSession = true,
    ) { session === s }
}
