package org.pellenia.mcx.app

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.pellenia.mcx.MainActivity
import org.pellenia.mcx.android.IdmsLogin
import org.pellenia.mcx.android.McxService
import org.pellenia.mcx.android.Provisioning
import org.pellenia.mcx.android.Session
import org.pellenia.mcx.android.SetupCode
import org.pellenia.mcx.core.McxUser
import org.pellenia.mcx.stubs.AndroidKeyStoreStub
import org.pellenia.mcx.stubs.Stands
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/**
 * The app as a user runs it: MainActivity opened by the stand-ins' setup link, against the stand-ins of stubs/.
 * Robolectric hosts it; [host] plays Android's part for the service the app starts and binds.
 */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so that every part of a screen is shown without scrolling.
@Config(sdk = [35], qualifiers = "w411dp-h2000dp")
internal abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var stands: Stands
    protected lateinit var scenario: ActivityScenario<MainActivity>
    private var service: ServiceController<McxService>? = null
    private var starts = 0
    private val peers = mutableListOf<McxUser>()
    protected val sessions = mutableMapOf<String, Session>()

    protected val fireOps = "sip:fire-ops@mcx.test"
    protected val rescue = "sip:rescue@mcx.test"
    protected val command = "sip:command@mcx.test"
    protected val alice = "sip:alice@mcx.test"

    @Before fun startStands() {
        // androidx keeps the first Application in a static view model factory; each test has a new one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        AndroidKeyStoreStub.install()
        // The user allowed the microphone, the camera and notifications when the app asked.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        stands = Stands()
    }

    @After fun stopAll() {
        if (::scenario.isInitialized) scenario.close()
        service?.destroy()
        peers.forEach { it.close() }
        stands.close()
    }

    /** Opens [intent] with MainActivity (default: the setup link, as Android does when the user opens it). */
    protected fun open(intent: Intent = Intent(Intent.ACTION_VIEW, Uri.parse(stands.setupLink))) {
        scenario = ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
    }

    /** Setup from the link, confirmed, then signed in as [user]: Home, registered. */
    protected fun signedIn(user: String = "alice") {
        open()
        click("Yes, this is my server: connect")
        signIn(user, "$user-secret")
        waitFor("Registered")
    }

    protected fun signIn(user: String, password: String) {
        waitFor("Sign in")
        val fields = compose.onAllNodes(hasSetTextAction())
        fields[0].performTextInput(user)
        fields[1].performTextInput(password)
        click("Sign in")
    }

    /** Android's part: starts the service the app started and connects the app's bindings to it once it runs. */
    private fun host() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // Bindings are listed too; only a start (with an action) creates and starts the service.
            if (intent.component?.className != McxService::class.java.name || intent.action == null) continue
            val created = service == null
            val c = service ?: Robolectric.buildService(McxService::class.java, intent).create().also { service = it }
            c.withIntent(intent).startCommand(0, ++starts)
            if (created) shadowOf(app).boundServiceConnections.forEach {
                it.onServiceConnected(ComponentName(app, McxService::class.java), c.get().onBind(intent))
            }
        }
    }

    /** Runs the app until every text shows (whole text, or a part of one when [part]). */
    protected fun waitFor(vararg texts: String, part: Boolean = false, gone: Boolean = false) {
        try {
            compose.waitUntil(20_000) {
                host()
                texts.all { compose.onAllNodesWithText(it, substring = part).fetchSemanticsNodes().isNotEmpty() != gone }
            }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("${if (gone) "still" else "no"} ${texts.toList()} on the screen:\n${screen()}")
        }
    }

    protected fun waitUntil(what: String, check: () -> Boolean) {
        try {
            compose.waitUntil(20_000) { host(); check() }
        } catch (e: ComposeTimeoutException) {
            throw AssertionError("no $what; the screen:\n${screen()}")
        }
    }

    /** The node showing [text] (the first when several do). */
    protected fun node(text: String, part: Boolean = false): SemanticsNodeInteraction {
        waitFor(text, part = part)
        return compose.onAllNodesWithText(text, substring = part)[0]
    }

    protected fun click(text: String, part: Boolean = false) {
        node(text, part).performClick()
    }

    protected fun back() = compose.onNodeWithContentDescription("Back").performClick()

    /** Presses (and holds) the round button showing [label]; [release] lets go of it. */
    protected fun press(label: String) = node(label).performTouchInput { down(center) }
    protected fun release(label: String) = node(label).performTouchInput { up() }

    protected fun type(text: String) = compose.onAllNodes(hasSetTextAction())[0].performTextInput(text)

    /** The texts of the screen, one a line. */
    protected fun screen(): String = buildString {
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() }?.let { appendLine(it) }
            n.children.forEach(::walk)
        }
        walk(compose.onRoot().fetchSemanticsNode())
    }

    /** A second user on a plain McxClient, signed in at the IdMS and registered, listening to [groups]. */
    protected fun peer(name: String, vararg groups: String): McxUser {
        val prov = Provisioning.preview(SetupCode.encode(stands.http.setupJson(stands.mcx.sipPort).toString()))
        val session = runBlocking { IdmsLogin(prov).login(name, "$name-secret") }.also { sessions[name] = it }
        return McxUser(stands.mcx, name).also {
            peers += it
            if (groups.isNotEmpty()) it.client.setAffiliation(groups.toList())
            runBlocking { it.client.register(session.accessToken, session.mcpttId) }
        }
    }
}
