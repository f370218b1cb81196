/*
 * Takes credentials through login, session saving on the IO dispatcher, the home screen and going
 * online, in that order. Any failure leaves the screen unchanged and sets a login error that keeps
 * the username and renewal flag.
 */
package org.pellenia.mcx.ui

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.pellenia.mcx.android.AppLog
import org.pellenia.mcx.android.IdmsException
import org.pellenia.mcx.android.IdmsLogin
import org.pellenia.mcx.android.Provisioning

/**
 * Signs in, persists the resulting session on [Dispatchers.IO], then switches to the home
 * screen and goes online. Failures are reported through the login state.
 */
internal suspend fun McxViewModel.signInFlow(
    provisioning: Provisioning,
    username: String,
    password: String,
    renewal: Boolean,
) {
    try {
        val session = IdmsLogin(provisioning).login(username, password)
        // Saving comes before the screen switch, so Home is only shown once the session has been
        // stored.
        withContext(Dispatchers.IO) { saveSignIn(this@signInFlow, session, username) }
        _login.value = LoginUi(username = username)
        _screen.value = Screen.Home
        goOnline()
    } catch (e: CancellationException) {
        // Rethrown so that cancellation ends the coroutine instead of showing up as a sign-in
        // error.
        throw e
    } catch (e: IdmsException) {
        _login.value = LoginUi(
            error = e.message, username = username, renewal = renewal,
        )
    } catch (e: Exception) {
        AppLog.failure("sign-in failed", e)
        _login.value = LoginUi(
            error = "Sign-in failed. Try again.",
            username = username, renewal = renewal,
        )
    }
}
