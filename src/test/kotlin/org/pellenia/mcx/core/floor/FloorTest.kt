/*
 * Tests the floor-control wire format and the participant's state machine. The FloorCodec tests
 * marshal FloorMessage values and parse them back, checking the RTCP header fields, the
 * four-character names that tell audio apart from video, compound packets, and which malformed
 * inputs throw FloorParseException. The FloorParticipant tests feed in push-to-talk presses,
 * received messages and expiry times as plain millisecond numbers, and compare the FloorAction
 * lists that come back. No clock runs, so every timeout step follows from the times passed in.
 */
package org.pellenia.mcx.core.floor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.pellenia.mcx.core.FloorState

class FloorTest {
    @Test
    fun anAudioFloorMessageIsEncodedAndDecoded() {
        val m = FloorMessage(
            Subtype.FloorGranted, ackRequested = true, ssrc = 0xF0000001L, priority = 3, duration = 30,
            queue = QueueInfo(2, 5), grantedParty = "sip:1001@h", permissionToRequest = true, userId = "u",
            queueSize = 4, sequence = 65535, source = FloorCodec.SOURCE_CONTROLLING, ackedType = Subtype.FloorRequest,
            indicator = 0x1000, grantedSsrc = 0xFFFFFFFEL,
        )
        val b = m.marshal()
        assertEquals(0x80 or 0x10 or 1, b[0].toInt() and 0xFF)
        assertEquals("MCPT", String(b, 8, 4))
        // Bytes 2 and 3 hold the length in 32-bit words minus one, so (length + 1) × 4 must equal
        // the packet size.
        assertEquals(b.size, ((b[2].toInt() shl 8 or (b[3].toInt() and 0xFF)) + 1) * 4)
        // Every field is set, including sequence 65535 and SSRCs close to 2^32, and all must come
        // back equal.
        assertEquals(m, FloorCodec.parse(b))
        val deny = FloorMessage(Subtype.FloorDeny, ssrc = 5, rejectCause = 1, rejectPhrase = "busy")
        // A compound: an empty receiver report, then the floor message.
        val rr = byteArrayOf(0x80.toByte(), 201.toByte(), 0, 1, 0, 0, 0, 9)
        // parseAll passes over the receiver report and returns only the floor message.
        assertEquals(listOf(deny), FloorCodec.parseAll(rr + deny.marshal()))
    }

    @Test
    fun videoFloorMessagesUseTheirOwnNamesAndFields() {
        val ack = FloorMessage(Subtype.FloorAck, ssrc = 7, ackedType = Subtype.FloorIdle, video = true)
        val b = ack.marshal()
        assertEquals("MCV2", String(b, 8, 4))
        assertEquals(ack, FloorCodec.parse(b))
        val granted = FloorMessage(Subtype.FloorGranted, ssrc = 7, grantedSsrc = 99, duration = 10, video = true)
        val g = granted.marshal()
        assertEquals("MCV1", String(g, 8, 4))
        // The low bits differ from the audio granted packet, which had 1 there.
        assertEquals(0, g[0].toInt() and 0x0F)
        assertEquals(granted, FloorCodec.parse(g))
    }

    @Test
    fun malformedPacketsAreRefusedAndOthersSkipped() {
        val idle = FloorMessage(Subtype.FloorIdle, ssrc = 1, userId = "abc").marshal()
        // Another RTCP packet type or APP name is not floor control.
        assertNull(FloorCodec.parse(byteArrayOf(0x80.toByte(), 201.toByte(), 0, 1, 0, 0, 0, 9)))
        // With another first letter in the name, the packet is a different APP packet: the result
        // is null and nothing is thrown.
        assertNull(FloorCodec.parse(idle.copyOf().also { it[8] = 'X'.code.toByte() }))
        // Padding is dropped: two pad octets in a new last word.
        val padded = idle.copyOf(idle.size + 4).also {
            // Sets the padding bit, grows the length by one word and puts the pad count of 4 in
            // the last octet.
            it[0] = (it[0].toInt() or 0x20).toByte(); it[3] = (it[3] + 1).toByte(); it[it.size - 1] = 4
        }
        assertEquals(FloorCodec.parse(idle), FloorCodec.parse(padded))
        val bad = listOf(
            idle.copyOf(3),
            idle.copyOf().also { it[0] = 0x40 },                        // version 1
            idle.copyOf(idle.size - 4),                                 // shorter than its length
            idle.copyOf().also { it[13] = 40 },                         // a field past the end
            FloorMessage(Subtype.FloorRequest, priority = 1).marshal().also { it[13] = 0 }.let {
                it.copyOf().also { c -> c[12] = 1 }                     // duration of 0 octets
            },
        )
        for (p in bad) {
            try {
                // Each packet must throw; fail shows the bytes of one that parsed.
                FloorCodec.parse(p); fail(p.contentToString())
            } catch (e: FloorParseException) {}
        }
    }

    @Test
    fun pushToTalkRunsTheFloorStateMachine() {
        val f = FloorParticipant("sip:me@h", 42)
        val req = f.ptt(true, 1000)
        assertEquals(listOf(FloorAction.Send(FloorMessage(Subtype.FloorRequest, ssrc = 42))), req)
        assertEquals(FloorState.PendingRequest, f.state)
        // Request sent at 1000 with a 500 ms retry timer, so the next deadline is 1500.
        assertEquals(1500L, f.nextDeadline())
        // Queued, then granted with an ack requested: the ack names the granted message.
        f.receive(FloorMessage(Subtype.FloorQueuePositionInfo, queue = QueueInfo(2, 1)), 1100)
        assertEquals(FloorState.Queued, f.state)
        // queuePosition is taken from the first number of QueueInfo(2, 1).
        assertEquals(2, f.queuePosition)
        val granted = f.receive(FloorMessage(Subtype.FloorGranted, ackRequested = true, grantedSsrc = 77), 1200)
        assertEquals(
            listOf(
                FloorAction.Send(FloorMessage(Subtype.FloorAck, ssrc = 42, source = 0, ackedType = Subtype.FloorGranted)),
                FloorAction.StartTalking(77),
            ),
            granted,
        )
        // After the grant, the talker is this participant's own URI.
        assertEquals("sip:me@h", f.talker)
        // Someone else takes the floor.
        assertEquals(listOf(FloorAction.StopTalking), f.receive(FloorMessage(Subtype.FloorTaken, grantedParty = "sip:b@h"), 1300))
        assertEquals("sip:b@h", f.talker)
        // A release while pending, then the retries run out.
        f.ptt(false, 2000)
        assertEquals(FloorState.NoPermission, f.state)
        f.ptt(true, 3000)
        f.ptt(false, 3100)
        assertEquals(FloorState.PendingRelease, f.state)
        // The release was sent at 3100 and is resent at 3600 and 4100; at 4600 the retries are
        // spent, the state falls back to NoPermission and no deadline is left.
        assertEquals(listOf(FloorAction.Send(FloorMessage(Subtype.FloorRelease, ssrc = 42))), f.expire(3600))
        assertEquals(listOf(FloorAction.Send(FloorMessage(Subtype.FloorRelease, ssrc = 42))), f.expire(4100))
        assertEquals(emptyList<FloorAction>(), f.expire(4600))
        assertEquals(FloorState.NoPermission, f.state)
        assertNull(f.nextDeadline())
    }

    @Test
    fun aRequestGivesUpAfterItsRetriesAndDenyOrRevokeEndIt() {
        val f = FloorParticipant("sip:me@h", 1)
        f.ptt(true, 0)
        // From a request at 0 nothing is due before 500; resends go at 500 and 1000, and at 1500
        // the request is given up with a notice.
        assertTrue(f.expire(499).isEmpty())
        assertEquals(1, f.expire(500).size)
        assertEquals(1, f.expire(1000).size)
        assertEquals(listOf(FloorAction.Notice("no answer to the floor request")), f.expire(1500))
        f.ptt(false, 1600)
        f.ptt(true, 1700)
        assertEquals(
            listOf(FloorAction.Notice("floor denied: the queue is full")),
            f.receive(FloorMessage(Subtype.FloorDeny, rejectCause = 7), 1800),
        )
        f.ptt(false, 1900); f.ptt(true, 2000)
        f.receive(FloorMessage(Subtype.FloorGranted), 2100)
        val revoked = f.receive(FloorMessage(Subtype.FloorRevoke, rejectCause = 2), 2200)
        assertEquals(FloorAction.StopTalking, revoked[0])
        assertEquals(FloorAction.Notice("floor revoked: talked too long"), revoked[1])
        // A revoke leaves the participant pending release, not at NoPermission.
        assertEquals(FloorState.PendingRelease, f.state)
        // A grant that comes after the key was let go is given back at once.
        val g = FloorParticipant("sip:me@h", 1)
        g.ptt(true, 0); g.ptt(false, 10)
        // The idle message resets g after the key was let go and before the grant arrives.
        g.receive(FloorMessage(Subtype.FloorIdle), 20)
        assertEquals(FloorState.NoPermission, g.state)
        g.startedWithImplicitRequest(false)
        assertEquals(
            listOf(FloorAction.Send(FloorMessage(Subtype.FloorRelease, ssrc = 1))),
            g.receive(FloorMessage(Subtype.FloorGranted), 30),
        )
    }
}
