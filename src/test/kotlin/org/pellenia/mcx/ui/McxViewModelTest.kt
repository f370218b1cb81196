/*
 * Drives McxViewModel on Robolectric through setup-code checking, sign-in, sign-out and password
 * change, against HTTP servers from HttpStubs. The keystore provider is installed before any view
 * model exists. Work done off the main thread is awaited by polling the screen and form states
 * through their value. State carries between view models only through Provisioning and TokenVault
 * on the shared application context, which is how a second view model finds a stored session.
 */
package org.pellenia.mcx.ui

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pellenia.mcx.android.Provisioning
import org.pellenia.mcx.android.SetupCode
import org.pellenia.mcx.android.TokenVault
import org.pellenia.mcx.stubs.AndroidKeyStoreStub
import org.pellenia.mcx.stubs.HttpStubs
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The view model's checks and its sign-in and password-change jobs against the IdMS stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class McxViewModelTest {
    /**
     * Robolectric's application context. Provisioning and TokenVault store under it, so every view
     * model in a test shares what they save.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var stubs: HttpStubs
    private lateinit var code: String

    @Before fun start() {
        // Must run before any view model is created, so that keystore lookups under the
        // AndroidKeyStore name find the in-memory provider.
        AndroidKeyStoreStub.install()
        stubs = HttpStubs()
        // A valid setup code, encoded from the setup JSON that these servers produce.
        code = SetupCode.encode(stubs.setupJson(5061).toString())
    }

    /**
     * Closes the servers after each test.
     */
    @After fun stop() = stubs.close()

    /** Runs the main looper until [cond] holds; the IdMS calls and the vault run on other threads. */
    private fun until(what: String, cond: () -> Boolean) {
        // Ten-second deadline, after which check fails with the awaited step's name.
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Idling runs the main looper's queued tasks, so results posted from other threads
            // reach the view model's state. The sleep gives those threads time between checks.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun signedOut(): McxViewModel {
        // Saving a setup code first makes a new view model start at Login instead of Setup.
        Provisioning.save(app, code)
        return McxViewModel(app).also { vm -> until("login") { vm.screen.value == Screen.Login } }
    }

    @Test fun setupCodeIsCheckedThenConnectedThenBackLeadsNowhere() {
        val vm = McxViewModel(app)
        // With nothing provisioned, the first screen is Setup.
        until("setup") { vm.screen.value == Screen.Setup }
        vm.checkSetup("hello")
        until("check") { !vm.setup.value.busy }
        assertEquals("This is not a PELLENIA MCX setup code: it starts with TOSSIMCX1.", vm.setup.value.error)
        assertNull(vm.setup.value.confirmServer)
        // Back with no setup stays on Setup.
        vm.setupBack()
        assertEquals(Screen.Setup, vm.screen.value)
        vm.checkSetup(code)
        until("check") { !vm.setup.value.busy }
        // A valid code is expected to yield the server host and domain to confirm, without
        // connecting yet.
        assertEquals("127.0.0.1", vm.setup.value.confirmServer)
        assertEquals("mcx.test", vm.setup.value.domain)
        assertNull(vm.setup.value.error)
        // Only connect moves on to Login.
        vm.connect(code)
        until("login") { vm.screen.value == Screen.Login }
        // Changing the server shows the one in use; back returns to Login.
        vm.changeServer()
        assertEquals("127.0.0.1", vm.setup.value.current)
        vm.setupBack()
        assertEquals(Screen.Login, vm.screen.value)
    }

    @Test fun emptyFieldsAreRefusedAndTheRenewalKept() {
        val vm = signedOut()
        // The username is trimmed and kept even though the empty password is refused.
        vm.signIn(" alice ", "")
        assertEquals("Enter your username and password.", vm.login.value.error)
        assertEquals("alice", vm.login.value.username)
        // During a renewal, a refused sign-in keeps the renewal flag set. Cancelling the renewal
        // returns to Home and clears the flag.
        vm.startRenewal()
        vm.signIn("", "x")
        assertTrue(vm.login.value.renewal)
        vm.cancelRenewal()
        assertEquals(Screen.Home, vm.screen.value)
        assertFalse(vm.login.value.renewal)
    }

    @Test fun signInKeepsSessionAndUsernameSoThePasswordCanBeChanged() {
        val vm = signedOut()
        // A wrong password leaves the user on Login with an error once the request finishes.
        vm.signIn("alice", "wrong")
        until("refusal") { !vm.login.value.busy }
        assertEquals("Wrong username or password.", vm.login.value.error)
        assertEquals(Screen.Login, vm.screen.value)
        vm.signIn("alice", "alice-secret")
        until("home") { vm.screen.value == Screen.Home }
        // After success, both the username and the session with its MCPTT ID are stored in the
        // vault.
        assertEquals("alice", TokenVault(app).lastUsername)
        assertEquals("sip:alice@mcx.test", TokenVault(app).load()?.mcpttId)

        vm.openPasswordChange()
        // The error is read without waiting, so each of these refusals must be set synchronously.
        fun refused(current: String, new: String, repeat: String): String? {
            vm.changePassword(current, new, repeat)
            return vm.password.value.error
        }
        // Checked in turn: mismatched repeat, length under 8, and a new password equal to the
        // current one.
        assertEquals("The new passwords do not match.", refused("alice-secret", "longer-one", "longer-two"))
        assertEquals("The new password needs at least 8 characters.", refused("alice-secret", "short", "short"))
        assertEquals("The new password must differ from the current one.", refused("alice-secret", "alice-secret", "alice-secret"))
        vm.changePassword("alice-secret", "alice-new-secret", "alice-new-secret")
        // A valid change starts background work. It is busy right after the call, and on success
        // it returns Home with no error.
        assertTrue(vm.password.value.busy)
        until("password changed") { vm.screen.value == Screen.Home }
        assertNull(vm.password.value.error)

        // A new view model finds the stored session and goes Home; signing out returns to Login.
        val again = McxViewModel(app)
        until("home") { again.screen.value == Screen.Home }
        assertEquals("alice", again.login.value.username)
        // Signing out switches to Login at once, but the vault is cleared later, hence the wait.
        again.signOut()
        assertEquals(Screen.Login, again.screen.value)
        until("vault cleared") { TokenVault(app).load() == null }
    }
}
