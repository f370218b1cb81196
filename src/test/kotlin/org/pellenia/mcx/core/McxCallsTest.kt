/*
 * Runs real McxClient instances against a McxServerStub server, one server per test, to check
 * group, private, broadcast and emergency calls and their floor control. McxUser builds each
 * client with test devices: a tone generator as microphone, a peak meter as speaker, and a paced
 * camera and a queueing screen for video. McxServerTest starts the server before each test, keeps
 * every user it made and closes them all afterwards. Tests block on client state through await and
 * call, or poll device counters through eventually, each with a 15 second limit.
 */
package org.pellenia.mcx.core

import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.pellenia.mcx.android.AndroidUdpFactory
import org.pellenia.mcx.android.TlsConnector
import org.pellenia.mcx.core.media.VideoFrame
import org.pellenia.mcx.stubs.McxServerStub
import org.pellenia.mcx.stubs.StubTls
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** One user of the stand-in server: a McxClient built as the service builds it, with the test's own devices. */
internal class McxUser(server: McxServerStub, name: String) {
    /**
     * The SIP URI of this user; it is also the subject of its token and the identity others see as
     * caller or talker.
     */
    val id = "sip:$name@${server.domain}"
    val mic = Tone()
    val speaker = Speaker()
    val camera = Camera()
    val screen = Screen()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the client's other work;
     * close() cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    val client = McxClient(
        ClientConfig("127.0.0.1", server.sipPort, server.domain, server.mcpttPsi),
        TlsConnector(StubTls.clientContext),
        AndroidUdpFactory(listOf("127.0.0.1")),
        mic, speaker, scope,
        log = { level, message -> if (level >= McxLog.Level.INFO) println("[$name] $level $message") },
        videoIn = camera, videoOut = screen,
    )

    /**
     * Blocks until registration completes; a failure reaches the caller as the exception thrown by
     * register.
     */
    fun register() = runBlocking { client.register(token(id), id) }

    /** Waits for a state that [ok] accepts, and returns it. */
    fun await(what: String, ok: (ClientState) -> Boolean): ClientState = runBlocking {
        // state.first returns at once if the current state already matches, so an await that comes
        // after the event still passes; a timeout or any other exception becomes an AssertionError
        // that names the last state.
        try {
            withTimeout(15_000) { client.state.first(ok) }
        } catch (e: Exception) {
            throw AssertionError("$id: no $what; state ${client.state.value}")
        }
    }

    /**
     * Waits for a call that ok accepts; the non-null assertion holds because the predicate only
     * accepts states that have a call.
     */
    fun call(what: String, ok: (CallState) -> Boolean) = await(what) { s -> s.call?.let(ok) == true }.call!!

    fun close() {
        client.close()
        scope.cancel()
    }

    /** A 400 Hz tone, as fast as it is read (the client paces the frames). */
    class Tone : AudioInput {
        /**
         * The sample counter carries across reads, so the sine stays continuous from one frame to
         * the next.
         */
        private var t = 0
        override fun start() {}
        override fun stop() {}
        override fun read(frame: ShortArray): Int {
            // At 8000 samples a second, a 400 Hz sine repeats every 20 samples; the amplitude of
            // 8000 is well above the 4000 peak that the group call test waits for.
            for (i in frame.indices) frame[i] = (8000 * sin(2 * Math.PI * 400 * t++ / 8000)).toInt().toShort()
            return frame.size
        }
    }

    /** Keeps the loudest sample it was given. */
    class Speaker : AudioOutput {
        /**
         * Volatile because the client writes from its own threads while the test thread reads the
         * value in eventually.
         */
        @Volatile var peak = 0
        override fun start() {}
        override fun stop() {}
        override fun write(frame: ShortArray, count: Int) {
            // abs of Short.MIN_VALUE widened to Int is 32768, so no sample overflows.
            for (i in 0 until count) peak = maxOf(peak, abs(frame[i].toInt()))
        }
    }

    /** A frame every 40 ms: an IDR after each keyframe request, otherwise a P slice. */
    class Camera : VideoSource {
        /**
         * idr starts true, so the first frame is a keyframe without any request; only later
         * keyframes come from requests.
         */
        val keyframeRequests = AtomicInteger()
        @Volatile private var idr = true
        private var at = 0L
        override fun start() {}
        override fun stop() {}
        override fun requestKeyframe() { keyframeRequests.incrementAndGet(); idr = true }
        override fun read(timeoutMs: Long): VideoFrame {
            // Sleeping 40 ms per read paces the source at 25 frames a second.
            Thread.sleep(40)
            // Takes the pending request and clears it, so each request marks only the next frame
            // as a keyframe.
            val key = idr.also { idr = false }
            // One 1500-byte NAL unit per frame; only its first byte differs between a keyframe and
            // a P slice.
            val nal = ByteArray(1500) { (it % 7).toByte() }.also { it[0] = if (key) 0x65 else 0x41 }
            // Timestamps advance by 40,000 per frame, which is 40 ms in microseconds and matches
            // the sleep.
            at += 40_000
            return VideoFrame(listOf(nal), at, key)
        }
    }

    class Screen : VideoSink {
        /**
         * An unbounded queue, so the client's writes never block; tests take frames with poll and
         * a timeout.
         */
        val frames = LinkedBlockingQueue<VideoFrame>()
        override fun start() {}
        override fun stop() {}
        override fun write(frame: VideoFrame) { frames += frame }
    }

    companion object {
        /** A compact JWS for [sub], valid for an hour (the stand-in takes any). */
        fun token(sub: String): String {
            val b64 = Base64.getUrlEncoder().withoutPadding()
            // exp is in seconds since the epoch, one hour ahead.
            val exp = System.currentTimeMillis() / 1000 + 3600
            // Header and claims are base64url without padding, joined by dots; the header declares
            // alg none and the signature part is a fixed string.
            return b64.encodeToString("{\"alg\":\"none\"}".toByteArray()) + "." +
                b64.encodeToString("{\"sub\":\"$sub\",\"exp\":$exp}".toByteArray()) + ".c2lnbmF0dXJl"
        }
    }
}

/** Users of one stand-in server, closed after each test. */
internal abstract class McxServerTest {
    protected lateinit var server: McxServerStub
    /**
     * Copy-on-write, so stopServer can iterate the users without a concurrent-modification error.
     */
    private val users = CopyOnWriteArrayList<McxUser>()
    protected val g1 = "sip:g1@mcx.test"
    protected val g2 = "sip:g2@mcx.test"

    @Before fun startServer() {
        server = McxServerStub().apply { start() }
    }

    @After fun stopServer() {
        // Users are closed before the server they are connected to.
        users.forEach { it.close() }
        server.close()
    }

    /** A registered user, affiliated to [groups] (published as part of the registration). */
    protected fun user(name: String, vararg groups: String): McxUser = McxUser(server, name).also {
        users += it
        // Affiliation is set before register() because it is published with the registration; with
        // no groups, none is set.
        if (groups.isNotEmpty()) it.client.setAffiliation(groups.toList())
        it.register()
    }

    /**
     * Lets the blocking test thread call the client's suspend functions.
     */
    protected fun <T> run(block: suspend () -> T): T = runBlocking { block() }

    /** Polls [ok] until it holds, for what no client state reports (devices, counters). */
    protected fun eventually(what: String, ok: () -> Boolean) {
        // A 15 s deadline like await's, polled every 50 ms.
        val end = System.currentTimeMillis() + 15_000
        while (!ok()) {
            if (System.currentTimeMillis() > end) fail("no $what")
            Thread.sleep(50)
        }
    }

    /**
     * Passes only when block throws McxException with this code; other exceptions propagate, and a
     * normal return fails the test. The exception message becomes the assertion text.
     */
    protected fun assertFails(code: Int, block: suspend () -> Unit) {
        try {
            run(block)
            fail("no McxException $code")
        } catch (e: McxException) {
            assertEquals(e.message, code, e.code)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
internal class McxCallsTest : McxServerTest() {

    @Test fun groupCallReachesAffiliatedMembersWithTheTalkersVoice() {
        val bob = user("bob", g1)
        val carol = user("carol", g2)
        val alice = user("alice")
        // The key is pressed before the call starts, so the caller is already talking when the
        // call comes up.
        alice.client.pushToTalk(true)
        run { alice.client.startGroupCall(g1) }
        // The prearranged call starts with the floor granted to its caller.
        alice.call("floor") { it.floor == FloorState.HasPermission }
        // bob is affiliated to g1 and so gets the call; carol is affiliated only to g2 and must
        // not.
        val heard = bob.call("incoming call") { it.groupUri == g1 && it.talker == alice.id }
        assertEquals(CallKind.Prearranged, heard.kind)
        assertEquals(alice.id, heard.caller)
        // 4000 is half of the tone's amplitude of 8000, so only audio that came through from alice
        // passes.
        eventually("alice's voice at bob's speaker") { bob.speaker.peak > 4000 }
        alice.client.pushToTalk(false)
        alice.call("release") { it.floor == FloorState.NoPermission }
        bob.call("idle floor") { it.talker == null }
        assertNull("carol is not affiliated to g1", carol.client.state.value.call)
    }

    @Test fun secondTalkerIsQueuedAndGetsTheFloorOnRelease() {
        val bob = user("bob", g1)
        val carol = user("carol")
        val alice = user("alice")
        run { alice.client.joinGroup(g1) }
        // joinGroup brings bob a chat call, unlike the prearranged call that startGroupCall makes
        // in the first test.
        bob.call("incoming chat call") { it.groupUri == g1 && it.kind == CallKind.Chat }
        run { carol.client.joinGroup(g1) }
        bob.client.pushToTalk(true)
        bob.call("floor") { it.floor == FloorState.HasPermission }
        carol.call("talker") { it.talker == bob.id }
        carol.client.pushToTalk(true)
        // carol asks while bob holds the floor, so she is queued first in line.
        assertEquals(1, carol.call("queue") { it.floor == FloorState.Queued }.queuePosition)
        bob.client.pushToTalk(false)
        carol.call("floor after bob") { it.floor == FloorState.HasPermission }
        alice.call("carol talking") { it.talker == carol.id }
    }

    @Test fun privateCallEndsForBothWhenOneLeaves() {
        val alice = user("alice")
        val bob = user("bob")
        // A private call to oneself is refused with 488.
        assertFails(488) { alice.client.startPrivateCall(alice.id, Urgency.Normal) }
        run { alice.client.startPrivateCall(bob.id, Urgency.Normal) }
        val c = bob.call("private call") { it.kind == CallKind.Private }
        // In a private call, groupUri holds the other party's URI, here the caller's.
        assertEquals(alice.id, c.groupUri)
        run { alice.client.leaveGroup() }
        assertNull(alice.client.state.value.call)
        bob.await("end of the call") { it.call == null }
    }

    @Test fun broadcastAndEmergencyCallsCarryTheirIndications() {
        val bob = user("bob", g1, g2)
        val alice = user("alice")
        val carol = user("carol")
        run { alice.client.startGroupCall(g1, broadcast = true) }
        bob.call("broadcast call") { it.groupUri == g1 && it.kind == CallKind.Broadcast }
        // An emergency call outranks the call bob is in: it takes over, the broadcast is remembered elsewhere.
        run { carol.client.startGroupCall(g2, urgency = Urgency.Emergency) }
        bob.call("emergency call") { it.groupUri == g2 && it.urgency == Urgency.Emergency }
        // The broadcast on g1 is kept in elsewhere, the list of calls heard but not joined.
        assertEquals(listOf(g1), bob.client.state.value.elsewhere.map { it.groupUri })
    }

    @Test fun raisedUrgencyReachesTheOthersInTheCall() {
        val bob = user("bob", g1)
        val alice = user("alice")
        run { alice.client.startGroupCall(g1) }
        bob.call("call") { it.groupUri == g1 && it.urgency == Urgency.Normal }
        run { alice.client.raiseUrgency(Urgency.ImminentPeril) }
        alice.call("imminent peril") { it.urgency == Urgency.ImminentPeril }
        // The floor messages of the raised call carry its indicator.
        bob.call("imminent peril") { it.urgency == Urgency.ImminentPeril }
    }

    @Test fun switchesToACallHeardElsewhereAndLeavesWithBye() {
        val bob = user("bob", g1, g2)
        val alice = user("alice")
        val carol = user("carol")
        run { alice.client.joinGroup(g1) }
        bob.call("g1 call") { it.groupUri == g1 }
        run { carol.client.joinGroup(g2) }
        // carol's g2 call reaches bob while he is in g1, so it is listed under elsewhere with
        // carol as the caller.
        bob.await("g2 elsewhere") { s -> s.elsewhere.any { it.groupUri == g2 && it.caller == carol.id } }
        run { bob.client.switchTo(g2) }
        bob.call("g2 call") { it.groupUri == g2 }
        run { bob.client.leaveGroup() }
        assertNull(bob.client.state.value.call)
        // Alice was the last one in g1: her BYE ends that call, so switching to it is refused.
        run { alice.client.leaveGroup() }
        assertFails(404) { bob.client.switchTo(g1) }
    }
}
