/*
 * Checks HomeMapper's mapping of an McxUiState, together with the group list, microphone
 * permission and a fixed clock, into the home, messages and video screen models. Each test copies
 * one running, registered baseline state and changes only the part under test, so a failing
 * assertion points at one rule. The helper always passes no contacts and the same clock, so
 * time-based alert texts and the filtering of old alerts give the same result on every run.
 */
package org.pellenia.mcx.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.pellenia.mcx.android.McxContact
import org.pellenia.mcx.android.McxGroup
import org.pellenia.mcx.android.McxUiState
import org.pellenia.mcx.android.ServicePhase
import org.pellenia.mcx.core.CallKind
import org.pellenia.mcx.core.CallState
import org.pellenia.mcx.core.DataFile
import org.pellenia.mcx.core.DataMessage
import org.pellenia.mcx.core.DataStatus
import org.pellenia.mcx.core.EmergencyAlert
import org.pellenia.mcx.core.FloorState
import org.pellenia.mcx.core.OtherCall
import org.pellenia.mcx.core.Registration
import org.pellenia.mcx.core.Urgency
import org.pellenia.mcx.core.VideoState

/** The rules that turn the service state into what the screens show. */
class HomeMapperTest {
    /**
     * Own MCPTT ID. The mapper compares it with talkers, alert senders and message senders to
     * decide what becomes "You", "mine" or outgoing.
     */
    private val me = "sip:alice@mcx.test"
    private val g1 = "sip:ops@mcx.test"
    private val g2 = "sip:fire@mcx.test"
    /**
     * Order matters here. With nothing selected, the first group (Ops) is expected as the talk
     * group, and threads without messages are expected to follow this order.
     */
    private val groups = listOf(McxGroup(g1, "Ops"), McxGroup(g2, "Fire"))
    /**
     * Fixed clock in milliseconds. Alert and message times below are offsets from it, so age
     * limits see the same numbers every run.
     */
    private val now = 1_000_000_000L
    /**
     * Baseline for a running, registered service under this ID; every test copies it.
     */
    private val online = McxUiState(phase = ServicePhase.Running, mcpttId = me, registration = Registration.Registered)

    /**
     * Only the state and microphone permission vary between calls; groups, contacts and clock stay
     * fixed.
     */
    private fun map(st: McxUiState, mic: Boolean = true) = HomeMapper.map(st, groups, mic, emptyList(), now)

    @Test fun connectionLabelsFollowPhaseThenRegistration() {
        // Phase is checked before registration: Stopped gives Offline even though the copied
        // registration is still Registered.
        val stopped = map(online.copy(phase = ServicePhase.Stopped))
        assertEquals("Offline", stopped.connection)
        assertTrue(stopped.offline)
        assertFalse(stopped.registered)
        assertFalse(stopped.canSos)
        assertEquals("Connecting...", map(online.copy(registration = Registration.Registering)).connection)
        assertEquals("Not registered", map(online.copy(registration = Registration.Failed)).connection)
        val up = map(online)
        assertEquals("Registered", up.connection)
        // Only the fully online state is expected to enable SOS and the idle PTT button.
        assertTrue(up.registered && !up.offline && up.canSos && up.idlePttEnabled)
        // The masked own id, and the first group as talk group while none is selected.
        assertEquals("***lice", up.identity)
        assertEquals("Ops", up.talkGroup)
        assertEquals(g1, up.talkGroupUri)
        // Without the microphone nothing can be sent, and the status says why.
        val noMic = map(online, mic = false)
        assertFalse(noMic.idlePttEnabled)
        assertEquals("Allow the microphone to talk.", noMic.status)
    }

    @Test fun floorStatesGiveTheCallsTalkingWaitingAndQueue() {
        // Builds a call on g2 with g2 selected and returns its call model. The !! fails the test
        // if the mapper gives no call.
        fun call(floor: FloorState, talker: String? = null, queue: Int? = null, listenOnly: Boolean = false) =
            map(online.copy(call = CallState(g2, floor, talker, queue, listenOnly = listenOnly), selected = g2)).call!!
        val mine = call(FloorState.HasPermission, talker = me)
        assertTrue(mine.talking && !mine.waiting && mine.pttEnabled)
        assertEquals("You", mine.talker)
        assertEquals("Talk now", mine.floor)
        assertEquals("Fire", mine.groupName)
        val queued = call(FloorState.Queued, queue = 2)
        assertTrue(queued.waiting && !queued.talking)
        assertEquals("Queue position 2", queued.queue)
        // A queue position is shown only while Queued; the same position given with PendingRequest
        // is expected to be hidden.
        assertNull(call(FloorState.PendingRequest, queue = 2).queue)
        // Releasing the floor counts as waiting, just as queuing does.
        assertTrue(call(FloorState.PendingRelease).waiting)
        val other = call(FloorState.NoPermission, talker = "sip:robert@mcx.test")
        assertEquals("Listening", other.floor)
        assertEquals("***bert", other.talker)
        // A listen-only call keeps the PTT button off even when nobody holds the floor.
        assertFalse(call(FloorState.NoPermission, listenOnly = true).pttEnabled)
        // A private call is named by the masked peer, an emergency one by its label.
        val urgent = map(online.copy(call = CallState("sip:robert@mcx.test", FloorState.NoPermission, null, null,
            CallKind.Private, Urgency.Emergency))).call!!
        // For a private call, the name comes from the masked peer URI (robert becomes ***bert),
        // not from the group list.
        assertEquals("***bert", urgent.groupName)
        assertEquals("EMERGENCY Private call", urgent.kindLabel)
        assertTrue(urgent.emergency)
        val home = map(online.copy(call = CallState(g2, FloorState.NoPermission, null, null)))
        // The joined flag follows the group of the current call, so only g2 is marked.
        assertTrue(home.groups.single { it.uri == g2 }.joined)
        assertFalse(home.groups.single { it.uri == g1 }.joined)
    }

    @Test fun othersActiveAlertsOfferJoinOwnOnesCancelOldOnesGo() {
        val bob = "sip:bobby@mcx.test"
        val st = online.copy(
            call = CallState(g1, FloorState.NoPermission, null, null),
            alerts = listOf(
                EmergencyAlert(g2, bob, now - 1000, active = true),
                EmergencyAlert(g1, bob, now - 1000, active = true),
                EmergencyAlert(g2, me, now - 1000, active = true),
                EmergencyAlert(g2, bob, now - 200_000, active = false),
                EmergencyAlert(g2, bob, now - 60_000, active = false),
            ),
            elsewhere = listOf(OtherCall(g2, Urgency.Emergency, bob, now - 1000), OtherCall(g1, Urgency.Normal, null, now)),
        )
        val alerts = map(st).alerts
        // Five alerts go in and four are expected out. Of the two inactive alerts, 200 000 ms and
        // 60 000 ms old, only one is expected to remain.
        assertEquals(4, alerts.size)
        // The destructuring relies on the mapper keeping the input order of the remaining alerts.
        val (other, inCall, mine, ended) = alerts
        assertTrue(other.canJoin && !other.mine)
        assertEquals(bob, other.from)
        assertTrue(other.text, other.text.startsWith("EMERGENCY: ***obby in Fire since"))
        // An alert in the current call's group (g1) offers no join, because the user is already in
        // that group.
        assertFalse(inCall.canJoin)
        // An alert sent from the own ID counts as mine and is not joinable.
        assertTrue(mine.mine && !mine.canJoin)
        assertTrue(mine.text.startsWith("YOUR EMERGENCY in Fire"))
        assertFalse(ended.canJoin)
        // When the service is stopped, even another user's active alert loses its join option.
        assertFalse(map(st.copy(phase = ServicePhase.Stopped)).alerts.first().canJoin)
        // Calls elsewhere leave out the current call's group.
        val elsewhere = map(st).elsewhere.single()
        assertEquals("Fire: EMERGENCY call by ***obby", elsewhere.text)
        assertTrue(elsewhere.emergency)
    }

    @Test fun unreadCountsOnlyIncomingReceivedMessages() {
        // The boolean after the thread is true only for g1. Outgoing messages are sent from the
        // own ID, incoming ones from bobby.
        fun msg(id: String, thread: String, status: DataStatus, outgoing: Boolean = false, at: Long = now,
                file: DataFile? = null) =
            DataMessage(id, "c", thread, thread == g1, if (outgoing) me else "sip:bobby@mcx.test", outgoing,
                text = if (file == null) "hi $id" else null, file = file, atMillis = at, status = status)
        val st = online.copy(messages = listOf(
            msg("1", g1, DataStatus.Received, at = now - 10),
            msg("2", g1, DataStatus.Read),
            msg("3", g1, DataStatus.Sent, outgoing = true),
            msg("4", "sip:bobby@mcx.test", DataStatus.Received, at = now - 5,
                file = DataFile("u", "a.pdf", "application/pdf", 1536)),
        ))
        // Only messages 1 and 4 count: message 2 is already Read and message 3 is outgoing.
        assertEquals(2, map(st).unread)
        // Passing Bobby as a contact gives the person thread its display name; g1 is the opened
        // thread.
        val ui = HomeMapper.messages(st, groups, listOf(McxContact("sip:bobby@mcx.test", "Bobby")), g1)
        // Threads: the latest first; groups and contacts without messages at the end.
        assertEquals(listOf(g1, "sip:bobby@mcx.test", g2), ui.threads.map { it.id })
        // g1's newest message is at now and bobby's at now - 5, so g1 comes first. The unread
        // counts are message 1 for g1, message 4 for bobby, and none for Fire.
        assertEquals(listOf(1, 1, 0), ui.threads.map { it.unread })
        // A file message's preview uses the file name because it has no text.
        assertEquals("File: a.pdf", ui.threads[1].last)
        assertEquals("Bobby", ui.threads[1].name)
        assertEquals(g1, ui.open?.id)
        assertTrue(ui.canSend)
        // Senders are named in group threads, and only incoming files can be saved.
        assertEquals(listOf("Bobby", "Bobby", null), ui.items.map { it.sender })
        assertEquals("Sent", ui.items[2].status)
        // With no contacts and the person thread open, the thread holds only the file message.
        val file = HomeMapper.messages(st, groups, emptyList(), "sip:bobby@mcx.test").items.single()
        assertTrue(file.canDownload)
        // 1536 bytes are expected to show as "1 KB", a whole number of kilobytes.
        assertEquals("1 KB", file.fileSize)
    }

    @Test fun videoCallFromTheVideoState() {
        // A video call on g1 where the own ID holds the floor and bobby started the call.
        val st = online.copy(video = VideoState(g1, FloorState.HasPermission, me, CallKind.Chat, caller = "sip:bobby@mcx.test"))
        val ui = HomeMapper.video(st, groups)
        val call = ui.call!!
        assertEquals("Ops", call.name)
        assertEquals("Video call started by ***obby", call.label)
        assertEquals("You", call.transmitter)
        assertTrue(call.sending && !call.waiting)
        // While a video call runs, the screen offers joining it and no group is joinable. Without
        // a video call, every group is joinable.
        assertTrue(ui.canJoin)
        assertFalse(ui.groups.any { it.canJoin })
        assertTrue(HomeMapper.video(online, groups).groups.all { it.canJoin })
    }
}
