/*
 * Checks emergency alerts, text and file messages, and video calls between real clients on a
 * McxServerStub server, using McxServerTest's users and helpers. Each test acts through one user's
 * client and then waits on another user's state for the effect. The effects are an alert raised
 * and cancelled, a message status moving through Sent, Delivered, Read or Downloaded, or video
 * frames and keyframe requests reaching the test's Screen and Camera.
 */
package org.pellenia.mcx.core

import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
internal class McxDataVideoTest : McxServerTest() {

    @Test fun emergencyAlertIsRaisedCancelledAndDismissed() {
        val bob = user("bob", g1)
        val alice = user("alice")
        run { alice.client.sendEmergencyAlert(g1, true) }
        // The sender's own alert list is updated by the time the send returns.
        assertTrue(alice.client.state.value.alerts.single().active)
        bob.await("alert") { s -> s.alerts.any { it.groupUri == g1 && it.from == alice.id && it.active } }
        run { alice.client.sendEmergencyAlert(g1, false) }
        // Cancelling keeps the alert and marks it inactive; only dismissAlert removes it.
        bob.await("cancelled alert") { s -> s.alerts.single().let { it.from == alice.id && !it.active } }
        bob.client.dismissAlert(g1, alice.id)
        bob.await("no alert") { it.alerts.isEmpty() }
    }

    @Test fun textsReachAUserAndAGroupAndReportDeliveryAndReading() {
        val bob = user("bob", g1)
        val carol = user("carol", g1)
        val alice = user("alice")
        val sent = run { alice.client.sendText(bob.id, false, "hello bob") }
        assertEquals(DataStatus.Sent, sent.status)
        val got = bob.await("text") { s -> s.messages.any { it.text == "hello bob" } }.messages.single()
        assertEquals(alice.id, got.from)
        // For a one-to-one text the thread is the sender's URI; the group text below uses the
        // group's URI.
        assertEquals(alice.id, got.thread)
        alice.await("delivered") { s -> s.messages.single().status == DataStatus.Delivered }
        bob.client.markRead(got.id)
        alice.await("read") { s -> s.messages.single().status == DataStatus.Read }

        run { alice.client.sendText(g1, true, "hello all") }
        for (u in listOf(bob, carol)) {
            u.await("group text") { s -> s.messages.any { it.text == "hello all" && it.group && it.thread == g1 && it.from == alice.id } }
        }
        // Over the SDS limit nothing is sent.
        assertFails(413) { alice.client.sendText(bob.id, false, "é".repeat(McxClient.MAX_SDS_BYTES / 2 + 1)) }
        // Only the two earlier texts are kept; the refused one is not stored.
        assertEquals(2, alice.client.state.value.messages.size)
    }

    @Test fun fileMessageArrivesWithItsUrlAndReportsTheDownload() {
        val bob = user("bob")
        val alice = user("alice")
        val file = DataFile("https://127.0.0.1/files/f1", "notes.txt", "text/plain", 5)
        val sent = run { alice.client.sendFile(bob.id, false, file) }
        val got = bob.await("file") { s -> s.messages.any { it.file != null } }.messages.single()
        assertEquals(file, got.file)
        bob.client.fileDownloaded(got.id)
        // The status is looked up by the id that sendFile returned.
        alice.await("downloaded") { s -> s.messages.single { it.id == sent.id }.status == DataStatus.Downloaded }
    }

    @Test fun videoCallCarriesFramesAndKeyframeRequests() {
        val bob = user("bob", g1)
        val alice = user("alice")
        // Video transmission is turned on before the call starts, so alice asks to send as soon as
        // the call is up.
        alice.client.transmitVideo(true)
        run { alice.client.startVideoCall(g1) }
        alice.await("transmission") { it.video?.transmission == FloorState.HasPermission }
        // An incoming video call for bob, alice transmitting.
        val v = bob.await("video call") { it.video?.transmitter == alice.id }.video!!
        assertEquals(g1, v.groupUri)
        val frame = bob.screen.frames.poll(15, TimeUnit.SECONDS)
        assertNotNull("no frame reached bob's screen", frame)
        // The first frame that reaches bob's screen must be a keyframe.
        assertTrue(frame!!.keyframe)
        // Bob asks for a keyframe as the new stream starts; his PLI reaches alice's camera through the server.
        eventually("keyframe request") { alice.camera.keyframeRequests.get() >= 2 }

        run { alice.client.leaveVideo() }
        assertNull(alice.client.state.value.video)
        run { bob.client.leaveVideo() }
        assertNull(bob.client.state.value.video)
    }
}
