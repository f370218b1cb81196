/*
 * Drives the app's screens for PTT key teaching, the password change, Home's battery and
 * lock-screen notices, and session renewal. Key events go straight to MainActivity. A taught key
 * is then used in toggle and in hold mode on Home before being removed. The account test changes
 * the password and goes offline. It grants the battery exemption and resumes the activity so Home
 * re-checks. It then stores a nearly expired session with no refresh token to bring up the sign-in
 * again.
 */
package org.pellenia.mcx.app

import android.os.PowerManager
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertTrue
import org.junit.Test
import org.pellenia.mcx.android.TokenVault
import org.robolectric.Shadows.shadowOf

/** PTT keys taught and used, the password change, Home's battery banner, the session renewal, through the app's screens. */
internal class KeysAccountTest : AppTest() {

    /**
     * The activity must report the event as consumed.
     */
    private fun key(code: Int, down: Boolean) = scenario.onActivity {
        assertTrue(it.dispatchKeyEvent(KeyEvent(if (down) KeyEvent.ACTION_DOWN else KeyEvent.ACTION_UP, code)))
    }

    /**
     * A down and then an up with no repeat: one full press.
     */
    private fun tap(code: Int) {
        key(code, true)
        key(code, false)
    }

    @Test fun keyTaughtThenToggleAndHoldTalkOnHomeThenRemoved() {
        signedIn()
        click("PTT buttons")
        waitFor("No key yet.")
        // The headset's media button talks, until the user turns it off (and on again).
        val media = compose.onNode(isToggleable()).assertIsOn()
        media.performClick()
        waitUntil("media button off") { runCatching { media.assertIsOff() }.isSuccess }
        media.performClick()
        waitUntil("media button on") { runCatching { media.assertIsOn() }.isSuccess }
        click("Add a key")
        waitFor("Press the key now…")
        tap(KeyEvent.KEYCODE_F6)
        // The key is listed by its keyCodeToString name without the KEYCODE_ prefix.
        waitFor(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F6).removePrefix("KEYCODE_"))
        click("Press once to talk, again to stop")
        back()
        // In toggle mode the first tap starts talking and the second stops it.
        tap(KeyEvent.KEYCODE_F6)
        waitFor("Talk now", "Talking: You")
        tap(KeyEvent.KEYCODE_F6)
        waitFor("Floor idle: press to talk")
        click("PTT buttons")
        click("Hold the key to talk")
        back()
        // In hold mode talking lasts from the down to the up.
        key(KeyEvent.KEYCODE_F6, true)
        waitFor("Talk now")
        key(KeyEvent.KEYCODE_F6, false)
        waitFor("Floor idle: press to talk")
        click("PTT buttons")
        click("Remove")
        waitFor("No key yet.")
    }

    @Test fun passwordChangedThenSessionRenewedFromTheHomeNotice() {
        signedIn()
        click("Change password")
        val fields = compose.onAllNodes(hasSetTextAction())
        // The current password, the new one, and its confirmation.
        listOf("alice-secret", "alice-new-secret", "alice-new-secret").forEachIndexed { i, s -> fields[i].performTextInput(s) }
        click("Save the new password")
        waitFor("Registered")
        click("Go offline")
        waitFor("Go online")
        // Battery saving applies and full-screen notifications are blocked: the user allows the first and comes back.
        val battery = "Battery saving may stop calls while the app is in the background."
        waitFor(battery, "Incoming calls and alerts cannot show over the lock screen.")
        click("Allow")
        // The exemption is granted outside the app. Moving through STARTED back to RESUMED
        // imitates the user returning, so Home checks again and only the battery notice goes away.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor(battery, gone = true)
        waitFor("Incoming calls and alerts cannot show over the lock screen.")
        // Later the session nears its end, and the IdMS gave no refresh token: Home asks for a new sign-in.
        val vault = TokenVault(app)
        // Expires 240,000 ms (4 minutes) from now and has no refresh token, so it cannot be
        // renewed.
        vault.save(vault.load()!!.copy(expiresAtMillis = System.currentTimeMillis() + 240_000, refreshToken = null))
        click("Go online")
        waitFor("Your session ends at", part = true)
        click("Sign in again")
        // The user name is already filled in, so only the password field, index 1, is typed into.
        waitFor("Your session ends soon: sign in again to stay connected", "Cancel", "alice")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("alice-new-secret")
        click("Sign in")
        waitFor("Registered")
        waitFor("Your session ends at", part = true, gone = true)
    }
}
