/*
 * Walks alice through first-time setup and sign-in on the app's screens, checking the visible
 * texts after each click. One test opens from the setup link, checks that an empty field is
 * refused, and then goes online, offline and signs out. The other starts from the launcher and
 * types the setup code by hand, first with its last character replaced so that the check fails.
 */
package org.pellenia.mcx.app

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextClearance
import org.junit.Test

/** Setup, sign-in, online and offline, and sign-out through the app's screens. */
internal class SetupSignInTest : AppTest() {

    @Test fun setupFromTheLinkThenSignInGoOnlineOfflineAndSignOut() {
        open()
        waitFor("mcx.test", "127.0.0.1")
        click("Yes, this is my server: connect")
        // An empty field is refused on the spot.
        signIn("alice", "")
        waitFor("Enter your username and password.")
        signIn("", "alice-secret")
        waitFor("Registered", "Fire operations", "Rescue", "Command", "Bob (unit 12)", "Go offline")
        click("Go offline")
        waitFor("Offline", "Go online")
        click("Go online")
        waitFor("Registered", "Go offline")
        click("Sign out")
        waitFor("Sign in", "alice")
    }

    @Test fun setupFromATypedCodeAfterADamagedOneIsRefused() {
        open(Intent(Intent.ACTION_MAIN))
        val code = stands.setupLink.substringAfter("c=")
        type("TOSSIMCX1." + code.dropLast(1) + "!")
        click("Check the setup code")
        waitFor("This setup code is damaged: copy it again.")
        // The damaged code is still in the field, so it is cleared before the good one is typed.
        compose.onNode(hasSetTextAction()).performTextClearance()
        type("TOSSIMCX1.$code")
        click("Check the setup code")
        click("Yes, this is my server: connect")
        waitFor("Sign in", "Use another server")
    }
}
