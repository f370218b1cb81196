/*
 * Drives the app's Compose screens as alice while a second client, bob, acts from code, to check a
 * message thread and a video call end to end. Each test signs in with the inherited helpers,
 * clicks on screen texts, and then waits either on bob's client state or for texts to appear on
 * screen. Bob's actions run inside runBlocking, so his sends finish before the UI is polled.
 * Saving a file goes through Robolectric shadows: the test answers the document picker intent
 * itself and captures the bytes written to the chosen Uri.
 */
package org.pellenia.mcx.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import org.pellenia.mcx.android.FilesClient
import org.pellenia.mcx.android.Provisioning
import org.pellenia.mcx.android.SetupCode
import org.pellenia.mcx.core.DataFile
import org.robolectric.Shadows.shadowOf

/** Messages and video calls through their screens, with Bob on a plain client. */
internal class MessagesVideoTest : AppTest() {

    @Test fun threadWithATextSentAndATextAndFileReceivedThenTheFileSaved() {
        val bob = peer("bob")
        signedIn()
        click("Messages")
        click("Bob (unit 12)")
        waitFor("No messages yet.")
        type("on my way")
        click("Send")
        bob.await("alice's text") { s -> s.messages.any { it.text == "on my way" && it.from == alice } }
        // Bob answers with a text and a file from the files server.
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        // Bob's files client needs the same provisioning the app gets, so it is built from the
        // setup JSON that the test servers publish, encoded into a setup code and read back.
        val prov = Provisioning.preview(SetupCode.encode(stands.http.setupJson(stands.mcx.sipPort).toString()))
        runBlocking {
            bob.client.sendText(alice, false, "see you there")
            val up = FilesClient(prov).upload(sessions["bob"]!!, bytes.inputStream(), bytes.size.toLong(), "map.bin", "application/octet-stream")
            bob.client.sendFile(alice, false, DataFile(up.url, "map.bin", "application/octet-stream", up.size), up.sha256)
        }
        // For 3000 bytes the label reads 2 KB: 3000 / 1024 is about 2.93, shown as a whole 2.
        waitFor("see you there", "File: map.bin (2 KB)")
        click("Save…")
        // The user picks where to save it in the system's document picker.
        val saved = ByteArrayOutputStream()
        val dest = Uri.parse("content://org.pellenia.test/map.bin")
        // The stream is registered before the picker result is delivered, so the app's write to
        // dest lands in saved.
        shadowOf(app.contentResolver).registerOutputStream(dest, saved)
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(dest))
        }
        waitFor("  Saved", part = true)
        assertArrayEquals(bytes, saved.toByteArray())
    }

    @Test fun videoCallStartedLeftThenJoined() {
        val bob = peer("bob", fireOps, rescue)
        signedIn()
        click("Video")
        node("Start").performClick() // Fire operations, the first group
        waitFor("Video call")
        bob.await("video call") { it.video?.groupUri == fireOps }
        click("Leave")
        waitFor("Start")
        runBlocking {
            bob.client.leaveVideo()
            bob.client.startVideoCall(rescue)
        }
        // Join buttons are counted only when enabled; more than one means both of bob's groups now
        // have a call open.
        waitUntil("two Join buttons") { compose.onAllNodes(hasText("Join") and isEnabled()).fetchSemanticsNodes().size > 1 }
        compose.onAllNodesWithText("Join")[1].performClick() // Rescue
        waitFor("Rescue", "Send video", "Leave")
        click("Leave")
        waitFor("Start")
        back()
        waitFor("Registered")
    }
}
