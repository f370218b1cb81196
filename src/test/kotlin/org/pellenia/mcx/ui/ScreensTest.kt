/*
 * Renders each Compose screen on Robolectric from a hand-built UI model, checks the texts it shows
 * and clicks its buttons. Handlers append a tag to a list, so one equality check at the end proves
 * both which handler each button calls and the order of the clicks. Tests that change what is
 * shown keep the model in a mutableStateOf; assigning it recomposes the same content without a
 * second setContent call.
 */
package org.pellenia.mcx.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pellenia.mcx.android.PttMode
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Each screen drawn from a state shows its fields and calls its handlers. */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so that every part of a screen is shown without scrolling.
@Config(sdk = [35], qualifiers = "w411dp-h2000dp")
class ScreensTest {
    /**
     * One Compose host per test. Content is set once, and later changes go through state.
     */
    @get:Rule val rule = createComposeRule()

    /**
     * Each text must match exactly one node, and that node must be displayed; onNodeWithText fails
     * on no match or on several.
     */
    private fun shown(vararg texts: String) = texts.forEach { rule.onNodeWithText(it).assertIsDisplayed() }

    @Test fun homeShowsCallAlertsGroupsAndPeople() {
        // Tags in the order the handlers were called.
        val calls = mutableListOf<String>()
        // Handlers under test record a tag with their argument; the rest are no-ops.
        val actions = HomeActions(
            onLeave = { calls += "leave" }, onPtt = {}, onGoOnline = {}, onGoOffline = { calls += "offline" },
            onSignOut = {}, onRenew = { calls += "renew" }, onChangePassword = {}, onSos = { calls += "sos" },
            onCallPerson = { calls += "call $it" }, onSwitch = { calls += "switch $it" },
            onHideAlert = { g, from -> calls += "hide $g $from" }, onEndEmergency = { calls += "end $it" },
            onSelect = { calls += "select $it" },
        )
        // Two active alerts: another user's alert, which can be joined, and the user's own, which
        // is expected to offer Cancel emergency instead of joining.
        val state = HomeUi(
            identity = "***lice", connection = "Registered", registered = true, offline = false,
            groups = listOf(GroupItem("g1", "Ops", joined = true, canJoin = true), GroupItem("g2", "Fire", false, true)),
            call = CallUi("Ops", "Talk now", talker = "You", queue = null, talking = true, waiting = false,
                pttEnabled = true, kindLabel = "EMERGENCY Group call", emergency = true, groupUri = "g1"),
            renew = "Your session ends at 10:00.",
            contacts = listOf(ContactItem("sip:bob@x", "Bob", canCall = true)),
            alerts = listOf(
                AlertUi("EMERGENCY: ***obby in Fire", active = true, groupUri = "g2", canJoin = true, from = "sip:bobby@x"),
                AlertUi("YOUR EMERGENCY in Ops", active = true, groupUri = "g1", mine = true),
            ),
            elsewhere = listOf(ElsewhereUi("g3", "Police: call", emergency = false)),
            unread = 3, talkGroup = "Ops", canSos = true, notice = "Could not switch.",
        )
        rule.setContent { PelleniaMcxTheme { HomeScreen(state, actions) } }
        // "Talking: You" is expected to combine a label with the call's talker.
        shown("***lice", "Registered", "EMERGENCY Group call", "Talk now", "Talking: You", "Your session ends at 10:00.",
            "EMERGENCY: ***obby in Fire", "YOUR EMERGENCY in Ops", "Police: call", "3", "Could not switch.", "Fire", "Bob")
        // Join to respond on the other user's alert calls onSwitch with that alert's group, g2.
        rule.onNodeWithText("Join to respond").performClick()
        // Dismiss passes both the alert's group and its sender to onHideAlert.
        rule.onNodeWithText("Dismiss").performClick()
        rule.onNodeWithText("Cancel emergency").performClick()
        rule.onNodeWithText("Sign in again").performClick()
        rule.onNodeWithText("Go offline").performClick()
        rule.onNodeWithText("Leave").performClick()
        // Text matching is exact, so this hits the Fire group entry and not the alert text
        // containing Fire. Clicking it selects g2.
        rule.onNodeWithText("Fire").performClick()
        rule.onNodeWithText("Call").performClick()
        // SOS is enabled because the model sets canSos.
        rule.onNodeWithText("SOS").assertIsEnabled().performClick()
        // One tag per click, in click order. The order also proves that no other handler fired in
        // between.
        assertEquals(
            listOf("switch g2", "hide g2 sip:bobby@x", "end g1", "renew", "offline", "leave", "select g2",
                "call sip:bob@x", "sos"),
            calls,
        )
    }

    @Test fun loginPrefillsSignsInWithTheTypedValuesAndCancelsARenewal() {
        val got = mutableListOf<String>()
        rule.setContent {
            // The username is prefilled from the model, and the renewal flag is expected to show a
            // Cancel button.
            LoginScreen(LoginUi(error = "Wrong username or password.", username = "alice", renewal = true),
                onSignIn = { u, p -> got += "$u/$p" }, onChangeServer = { got += "server" }, onCancelRenewal = { got += "cancel" })
        }
        shown("alice", "Wrong username or password.")
        // The second text field is the password; the first already holds alice.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("pw")
        rule.onNodeWithText("Sign in").performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Use another server").performClick()
        // Sign in passes the prefilled username and the typed password.
        assertEquals(listOf("alice/pw", "cancel", "server"), got)
    }

    @Test fun setupConfirmationShowsTheServerAndKeepsTheCurrentOne() {
        var back = 0
        rule.setContent {
            // The last handler is back; the two before it are left empty.
            SetupScreen(SetupUi(code = "TOSSIMCX1.e30", confirmServer = "mcx.example.org", domain = "example.org",
                current = "old.example.org", error = "The setup could not be kept."), {}, {}, { back++ })
        }
        // "Keep old.example.org" is expected as a label built from the current server.
        shown("example.org", "mcx.example.org", "The setup could not be kept.", "Keep old.example.org")
        rule.onNodeWithText("No, go back").performClick()
        assertEquals(1, back)
    }

    @Test fun passwordShowsItsErrorAndSubmitsTheThreeFields() {
        var got = ""
        rule.setContent { PasswordScreen(PasswordUi(error = "Sign in again first."), { a, b, c -> got = "$a $b $c" }, {}) }
        shown("Sign in again first.")
        val fields = rule.onAllNodes(hasSetTextAction())
        // Fields in order: current password, new password, repeat.
        listOf("old", "new-one", "new-two").forEachIndexed { i, s -> fields[i].performTextInput(s) }
        rule.onNodeWithText("Save the new password").performClick()
        assertEquals("old new-one new-two", got)
    }

    @Test fun pttButtonsShowKeysModeAndTeaching() {
        val got = mutableListOf<String>()
        // One key (code 25, named VOLUME_DOWN), Hold mode, the media button on, and two vendor
        // broadcasts, which are expected in the sentence below.
        val state = mutableStateOf(PttButtonsUi(listOf(25 to "VOLUME_DOWN"), PttMode.Hold, mediaButton = true, vendorIntents = 2))
        rule.setContent {
            PttButtonsScreen(state.value, PttButtonsActions({}, { got += "teach" }, { got += "remove $it" },
                { got += "mode $it" }, { got += "media $it" }, { got += "cancel" }))
        }
        shown("VOLUME_DOWN", "PTT buttons of the device maker: 2 broadcasts set up by your NMS.")
        rule.onNodeWithText("Remove").performClick()
        rule.onNodeWithText("Add a key").performClick()
        // Choosing the toggle option reports mode Toggle while the current mode is Hold.
        rule.onNodeWithText("Press once to talk, again to stop").performClick()
        // Setting teaching recomposes the screen into the key prompt and its Cancel button.
        state.value = state.value.copy(teaching = true)
        shown("Press the key now…")
        rule.onNodeWithText("Cancel").performClick()
        // Remove passes the key code, 25.
        assertEquals(listOf("remove 25", "teach", "mode Toggle", "cancel"), got)
    }

    @Test fun videoListsGroupsThenShowsTheCall() {
        val got = mutableListOf<String>()
        val state = mutableStateOf(VideoUi(listOf(GroupItem("g1", "Ops", false, true)), canJoin = true, status = "Video call not joined"))
        // Positional handlers: the second joins, the third starts, the fourth sends.
        val actions = VideoActions({}, { got += "join $it" }, { got += "start $it" }, { got += "send $it" }, {}, {})
        rule.setContent { VideoScreen(state.value, actions) }
        shown("Ops", "Video call not joined")
        rule.onNodeWithText("Join").performClick()
        rule.onNodeWithText("Start").performClick()
        // Replacing the model with a call swaps the group list for the call view. A transmitter of
        // ***obby is expected to read as "Video from ***obby".
        state.value = VideoUi(call = VideoCallUi("Ops", "Video call started by ***obby", "***obby", false, false),
            counters = "Shown 5 frames, keyframes asked 1", canFlip = false)
        shown("Video call started by ***obby", "Video from ***obby", "Shown 5 frames, keyframes asked 1")
        // canFlip false leaves the flip button disabled.
        rule.onNodeWithText("Flip camera").assertIsNotEnabled()
        // Send video reports true, meaning start sending.
        rule.onNodeWithText("Send video").performClick()
        assertEquals(listOf("join g1", "start g1", "send true"), got)
    }

    @Test fun messagesShowThreadsThenTheConversation() {
        val got = mutableListOf<String>()
        val thread = ThreadItem("g1", "Ops", group = true, last = "see you", unread = 2)
        val state = mutableStateOf(MessagesUi(threads = listOf(thread)))
        // Positional handlers: the first opens a thread, the third sends.
        val actions = MessagesActions({ got += "open $it" }, {}, { got += "send $it" }, {}, { _, _ -> })
        rule.setContent { MessagesScreen(state.value, actions) }
        // Group threads are expected to carry a "Group" label and their unread count, 2.
        shown("Ops", "Group", "see you", "2")
        // Opening only reports the thread id, so the test supplies the opened model itself next.
        rule.onNodeWithText("Ops").performClick()
        state.value = MessagesUi(listOf(thread), open = thread, canSend = true, items = listOf(
            MessageItem("m1", false, "Bobby", null, "a.pdf", "1 KB", null, canDownload = true, time = "10:02", status = null, failed = false),
            MessageItem("m2", true, null, "on my way", null, null, null, false, "10:03", "Not sent", failed = true),
        ))
        // The file item shows its name and size together and a save action because canDownload is
        // set. The failed message shows its time and status separated by two spaces.
        shown("Bobby", "File: a.pdf (1 KB)", "Save…", "on my way", "10:03  Not sent")
        // Once the conversation is open, the compose box is expected to be the only text field;
        // onNode fails otherwise.
        rule.onNode(hasSetTextAction()).performTextInput("hello")
        rule.onNodeWithText("Send").performClick()
        // Send passes the typed text.
        assertEquals(listOf("open g1", "send hello"), got)
    }
}
