/*
 * Runs the voice client's deadlines and its outgoing talkbursts. Every pending deadline lives in a
 * nullable field or inside a pending transaction, call, video call or invitation. nextDeadline
 * picks the earliest of them, arm schedules a single coroutine for that instant, and runTimers,
 * posted back through postFromIo, handles each deadline that has passed. talk runs as a coroutine
 * that reads microphone frames, encodes them with G.711, packetizes and protects them, and sends
 * them until the floor moves on or the input ends. The user-visible ClientState is replaced
 * through copies in _state.
 */
package org.pellenia.mcx.core

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.pellenia.mcx.core.media.G711
import org.pellenia.mcx.core.media.RtpPacketizer
import org.pellenia.mcx.core.media.rtcpEmptyReceiverReport
import org.pellenia.mcx.core.sip.SipResponse

/**
 * The mission-critical voice core: registration, calls, floor control and their timers.
 */
class McxClient(
    /** The microphone. */
    private val audioIn: AudioInput,
    /** Receives the user-facing log. */
    private val log: McxLog,
    /** Wall-clock milliseconds. */
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    companion object

    private val io: CoroutineDispatcher = Dispatchers.Default
    // SupervisorJob keeps one failed child, such as a timer or keepalive send, from cancelling the
    // scope and its other jobs.
    private val cs = CoroutineScope(SupervisorJob() + io)

    private val _state = MutableStateFlow(ClientState())

    /** The instant clock, for deadlines. */
    fun getNow(): Long = clock()

    // ===== signalling state =====

    private var flow: Flow? = null
    private var registered = false
    /** Whether registration has been asked for. */
    private var wantRegistered = false
    /** When the sign-in runs out. */
    private var bindingEndsAt: Long? = null
    // Time of the next re-registration; runTimers acts on it only while registered is true.
    private var reRegisterAt: Long? = null
    private var pingAt: Long? = null
    // Set when a keepalive goes out; if it passes while a flow exists, the flow is treated as
    // lost.
    private var pongBy: Long? = null
    /** When to retry the sign-in. */
    private var reconnectAt: Long? = null
    /** The open call, if any. */
    private var call: Call? = null
    /** The open video call, if any. */
    private var video: VideoCall? = null
    /** The group chat to rejoin after signing in again. */
    private var rejoinGroup: String? = null
    /** Our own id. */
    private var ownId: String? = null

    // pending outbound transactions
    private val pending = HashMap<String, Pending>()

    /** An outbound request awaiting its answer until [deadline]. */
    private class Pending(
        val method: String,
        val deadline: Long,
        val done: (Result<SipResponse>) -> Unit,
    )

    // An incoming invitation whose deadline is its ACK wait; it is dropped when that deadline
    // passes.
    private var invited: Invited? = null

    private var videoInvited: VideoInvited? = null

    // ===== timers =====

    private var timerJob: Job? = null
    // The deadline the current timerJob waits for, used to skip needless rescheduling.
    private var armedAt: Long? = null

    /**
     * The next instant anything is due. The timer is rearmed only when this changes.
     */
    private fun nextDeadline(): Long? {
        var best: Long? = null
        fun take(d: Long?) {
            // Null entries are ignored, so with pending at 5000 and pingAt at 3000 the result is
            // 3000.
            if (d != null && (best == null || d < best!!)) best = d
        }
        pending.values.forEach { take(it.deadline) }
        take(reRegisterAt)
        take(pingAt)
        take(pongBy)
        take(reconnectAt)
        take(bindingEndsAt)
        call?.let { c ->
            c.floor.nextDeadline()?.let { take(it) }
            take(c.natAt)
        }
        video?.let { v ->
            v.floor.nextDeadline()?.let { take(it) }
            take(v.natAt)
        }
        videoInvited?.let { take(it.deadline) }
        invited?.let { take(it.deadline) }
        return best
    }

    // Cancels the old job before launching a new one, so at most one timer coroutine is waiting at
    // any time.
    private fun arm() {
        val next = nextDeadline()
        val at = next
        // With nothing due, the timer is stopped and armedAt cleared, so the next non-null
        // deadline always arms again.
        if (at == null) {
            timerJob?.cancel()
            armedAt = null
            return
        }
        if (at == armedAt) return
        timerJob?.cancel()
        armedAt = at
        timerJob = cs.launch {
            val delay = (at - getNow())
            // A deadline already past gives a zero or negative delay, and the timers run at once.
            if (delay > 0) kotlinx.coroutines.delay(delay)
            postFromIo { runTimers() }
        }
    }

    private fun runTimers() {
        val now = getNow()

        if (pending.isNotEmpty()) {
            // filterValues builds a separate map, so entries can be removed from pending inside
            // the loop; each callback receives a 408 failure.
            val overdue = pending.filterValues { it.deadline <= now }
            overdue.forEach { (id, p) ->
                pending.remove(id)
                p.done(Result.failure(McxException(408, "${p.method}: no answer")))
            }
        }
        reRegisterAt.let {
            if (it != null && it <= now) {
                reRegisterAt = null
                if (registered) {
                    // The re-register outcome is only logged here and does not change registration
                    // state.
                    sendRegister(3600) { e ->
                        if (e != null) log.log(McxLog.Level.WARN, "re-register failed: ${e.message}")
                    }
                }
            }
        }
        // Double-CRLF keepalive on the signalling flow; the answer is due within 10 s.
        pingAt.let {
            if (it != null && it <= now) {
                pingAt = null
                flow?.let { f ->
                    if (registered) {
                        f.send(byteArrayOf(13, 10, 13, 10))
                        pongBy = now + 10000L
                    }
                }
            }
        }
        // With no flow left there is nothing to declare lost, so the stale deadline is just
        // cleared.
        pongBy.let {
            if (it != null && it <= now) {
                val f = flow
                if (f != null) flowLost(f, "no keepalive answer") else pongBy = null
            }
        }
        reconnectAt.let {
            if (it != null && it <= now) {
                // The retry deadline is consumed before retrying, so the same deadline cannot fire
                // twice.
                setRetry(null)
                retryNow()
            }
        }
        bindingEndsAt.let {
            if (it != null && it <= now) bindingLapsed()
        }
        call?.let { c ->
            c.floor.nextDeadline()?.let { at -> if (at <= now) apply(c, c.floor.expire(now)) }
            if (c.natAt <= now) natKeepalive(c)
        }
        invited?.let {
            if (it.deadline <= now) {
                log.log(McxLog.Level.WARN, "invitation: no ACK")
                dropInvited()
            }
        }
        video?.let { v ->
            v.floor.nextDeadline()?.let { at -> if (at <= now) applyVideo(v, v.floor.expire(now)) }
            if (v.natAt <= now) videoKeepalive(v)
        }
        videoInvited?.let { if (it.deadline <= now) dropVideoInvited() }
    }

    private fun bindingLapsed() {
        bindingEndsAt = null
        // Does nothing unless currently registered, so a second lapse has no effect.
        if (!registered) return
        log.log(McxLog.Level.INFO, "registration of ${Ids.mask(ownId)} expired")
        registered = false
        wantRegistered = false
        reRegisterAt = null
        setRetry(null)
        // The group of a chat call is remembered before endCall, so it can be rejoined after
        // signing in again.
        call?.let { c ->
            if (c.kind == CallKind.Chat) rejoinGroup = c.group
        }
        endCall("call ended: sign-in expired")
        flow?.let { closeFlow(it) }
        pingAt = null
        pongBy = null
        _state.update {
            it.copy(
                registration = Registration.Failed,
                status = "sign-in expired, sign in again",
                code = 401,
            )
        }
    }

    // ===== speaking =====

    /** A talkburst: its id and the SSRC it is sent with. */
    internal class Burst(val id: Int, val ssrc: Long)

    // The packetizer is created once per SSRC and kept in c.senders, so later bursts with the same
    // SSRC reuse it.
    internal suspend fun talk(c: Call, b: Burst) {
        val answer = c.answer
        val senders = c.senders
        val packetizer = senders.getOrPut(b.ssrc) {
            RtpPacketizer(b.ssrc, Ids.uint16(), Ids.int32().toLong() and 0xffffffffL)
        }
        packetizer.startBurst()
        /**
         * 160 samples make one 20 ms frame; sealed must also hold the growth from protectRtp,
         * because the sent length is wire, not len.
         */
        val pcm = ShortArray(160)
        val pcmb = ByteArray(160)
        val sealed = ByteArray(182)

        try {
            audioIn.start()
        } catch (e: Exception) {
            // No microphone: give the floor back rather than holding it deaf.
            log.log(McxLog.Level.WARN, "microphone unavailable: ${e.javaClass.simpleName}")
            postFromIo { micFailed(c, b) }
            return
        }

        // One 20 ms frame per round, paced on the clock; after falling 200 ms behind the pace restarts.
        try {
            var next = clock()
            while (true) {
                val n = audioIn.read(pcm)
                // A negative count means the input has ended, which ends the burst; the finally
                // block still stops the microphone.
                if (n < 0) return
                coroutineContext.ensureActive()
                // An identity check: once the floor state holds another burst or none, this loop
                // stops sending.
                if (c.talk.value !== b) return // the floor moved on
                if (n > 0) {
                    val m = minOf(n, 160)
                    G711.encode(pcm, m, pcmb, 0)
                    val len = packetizer.packetize(pcmb, m, m, sealed)
                    val srtp = c.srtp.mediaTx
                    val wire = srtp.protectRtp(sealed, len)
                    if (wire > 0) {
                        c.rtp.send(sealed, wire, answer.ip, answer.rtpPort)
                        rtpSent.incrementAndGet()
                    }
                }

                next += 20
                val wait = next - clock()
                // Example: if next becomes 1020 and the clock reads 1100, wait is -80, so the next
                // frame is read at once to catch up; at 1260, wait is -240, so next resets to 1260
                // and no backlog is chased.
                if (wait > 0) kotlinx.coroutines.delay(wait) else if (wait < -200) next = clock()
                coroutineContext.ensureActive()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled rather than being
            // swallowed by the catch below.
            throw e
        } catch (e: Exception) {
            // any other failure just ends the burst
        } finally {
            audioIn.stop()
        }
    }

    private fun micFailed(c: Call, b: Burst) {
        // Runs later on the posting thread, so it acts only if the same call and burst are still
        // current.
        if (call !== c || c.talk.value !== b) return
        // Releasing PTT through the floor machine gives the floor back along the normal path.
        apply(c, c.floor.ptt(pressed = false, now = getNow()))
        _state.update { it.copy(status = "microphone unavailable") }
    }

    // Atomic because it is incremented from the talk coroutine on a background dispatcher.
    private val rtpSent = AtomicLong()

    // ===== NAT keepalive =====
    //
    // An empty RTCP receiver report goes out on the floor channel and on the media socket,
    // and the next one is due 15 s later.

    /** Sends the keepalive probes for one call. */
    private fun natKeepalive(c: Call) {
        val rr = rtcpEmptyReceiverReport(c.ssrc)
        // trySend does not suspend; if the floor channel cannot take the report it is not sent.
        c.floorOut.trySend(rr)
        val rtpTo = c.answer
        cs.launch(io) {
            // The socket send runs off the caller's thread, and runCatching discards any failure.
            runCatching { c.rtp.send(rr, rr.size, rtpTo.ip, rtpTo.rtpPort) }
        }
        // The next probe is scheduled whether or not these sends succeeded.
        c.natAt = getNow() + 15000L
    }
}
