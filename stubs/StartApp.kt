// Start runner, not a test: starts the stand-ins and the AndroidKeyStore stand-in, then opens the setup link
// with MainActivity under Robolectric, as Android does when a user opens it, and prints the screens the
// user sees. Run with `mvn -q test -Dtest=StartApp` (its name keeps it out of the normal suite).
package org.pellenia.mcx.stubs

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pellenia.mcx.MainActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h2000dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        AndroidKeyStoreStub.install()
        Stands().use { stands ->
            stands.printAddresses()
            // The user opens the link: Android resolves the VIEW intent to the activity that takes its scheme.
            val app = ApplicationProvider.getApplicationContext<Application>()
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(stands.setupLink)).addCategory(Intent.CATEGORY_BROWSABLE)
            val target = app.packageManager.resolveActivity(view, 0)?.activityInfo
                ?: error("no activity takes ${view.data?.scheme}")
            println("opened by   ${target.name}")
            ActivityScenario.launch<MainActivity>(view.setClassName(target.packageName, target.name)).use {
                show("Yes, this is my server: connect", "Setup confirmation")
                compose.onNodeWithText("Yes, this is my server: connect").performClick()
                show("Sign in", "Sign-in screen (after the user confirms)")
            }
        }
    }

    /** Waits until [text] is on the screen, then prints every text of the Compose tree under [title]. */
    private fun show(text: String, title: String) {
        val shown = runCatching { compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() } }
        println("\n── $title ──")
        print(compose.onRoot().fetchSemanticsNode())
        shown.getOrThrow()
    }

    private fun print(node: SemanticsNode) {
        val c = node.config
        val text = c.getOrNull(SemanticsProperties.Text)?.joinToString(" ").orEmpty()
        val label = when {
            SemanticsProperties.EditableText in c -> "[field] $text: ${c[SemanticsProperties.EditableText]}"
            SemanticsActions.OnClick in c && text.isNotBlank() -> "[button] $text"
            else -> text
        }
        if (label.isNotBlank()) println("  $label")
        node.children.forEach { print(it) }
    }
}
