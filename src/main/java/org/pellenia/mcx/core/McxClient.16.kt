/*
 * Holds the state of a client that keeps one stream connection for signalling and at most one
 * audio or video call, each call with floor control and SRTP contexts. Call and VideoCall each own
 * their coroutine jobs, a bounded floor outbox and a map of packetizers keyed by SSRC. Published
 * state goes to _state and is changed only through copy, so other fields keep their values.
 * shutdownNow clears the wish to register and any pending rejoin or reconnect time, ends any call,
 * closes the stream and stops the timer.
 */
package org.pellenia.mcx.core

import java.util.ArrayList
import java.util.HashMap
import kotlin.Result
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.pellenia.mcx.core.floor.FloorParticipant
import org.pellenia.mcx.core.media.H264Packetizer
import org.pellenia.mcx.core.media.RtpPacketizer
import org.pellenia.mcx.core.media.SrtpContext
import org.pellenia.mcx.core.sdp.SdpAnswer
import org.pellenia.mcx.core.sdp.SdpOffer
import org.pellenia.mcx.core.sip.Leg
import org.pellenia.mcx.core.sip.McpttInfo
import org.pellenia.mcx.core.sip.SipResponse

/**
 * MCPTT client: SIP signalling, calls with floor control, and SRTP media.
 */
class McxClient {

    /**
     * A SupervisorJob lets one failing child coroutine fail without cancelling its siblings or
     * this parent.
     */
    private val job: CompletableJob = SupervisorJob()
    private val _state = MutableStateFlow(ClientState())

    private var flow: Flow? = null
    private var reconnectAt: Long? = null
    private var registered: Boolean = false
    private var rejoinGroup: String? = null
    private var timerJob: Job? = null
    private var wantRegistered: Boolean = false

    /**
     * The wish to register, the rejoin group and the reconnect time are cleared before endCall and
     * closeFlow run, and the published state loses both call and talker along with the
     * registration.
     */
    private fun shutdownNow() {
        wantRegistered = false
        rejoinGroup = null
        reconnectAt = null
        endCall(null)
        flow?.let { closeFlow(it) }
        registered = false
        timerJob?.cancel()
        _state.update { it.copy(registration = Registration.Unregistered, call = null, talker = null) }
    }

    // SIP response codes that are worth retrying later
    private fun transient(code: Int): Boolean =
        code == 408 || code == 480 || code in 500 until 600

    /**
     * Pairs a burst id with the SSRC it is sent under.
     */
    private class Burst(val id: Int, val ssrc: Long)

    private class Call(
        val group: String,
        val leg: Leg,
        var cseq: Long,
        val to: String,
        val remoteTarget: String,
        val answer: SdpAnswer,
        val srtp: CallSrtp,
        val rtp: UdpChannel,
        val floorCh: UdpChannel,
        val floor: FloorParticipant,
        val ssrc: Long,
        val ack: ByteArray,
        val kind: CallKind = CallKind.Chat,
        var urgency: Urgency = Urgency.Normal,
        val caller: String? = null,
        val listenOnly: Boolean = false,
    ) {
        /**
         * With capacity 32 and DROP_OLDEST, sending never waits: a 33rd queued floor message
         * evicts the oldest one still waiting.
         */
        val floorOut = Channel<ByteArray>(32, BufferOverflow.DROP_OLDEST)
        val talk = MutableStateFlow<Burst?>(null)
        /**
         * Coroutines tied to this call, sized for about four.
         */
        val jobs = ArrayList<Job>(4)
        var natAt: Long = 0L
        /**
         * One packetizer per outgoing SSRC, so each stream keeps its own packetizer state.
         */
        val senders = HashMap<Long, RtpPacketizer>()
    }

    private class CallSrtp(
        val mediaTx: SrtpContext,
        val mediaRx: SrtpContext,
        val floorTx: SrtpContext,
        val floorRx: SrtpContext,
    )

    companion object

    private inner class Flow(val conn: StreamConnection) {
        /**
         * Captures the time the connection came up, read from now when the Flow is built.
         */
        val upSince: Long = now
        val out = Channel<ByteArray>(64)
        val jobs = ArrayList<Job>(2)
        // IPv6 addresses are bracketed; without a local address a random .invalid host is used
        val viaHost: String = conn.localIp?.let { if (':' in it) "[$it]" else it }
            ?: (Ids.hex(6) + ".invalid")

        /**
         * trySend returns failure instead of waiting, so send returns false once 64 messages are
         * queued or after close.
         */
        fun send(b: ByteArray): Boolean = out.trySend(b).isSuccess

        /**
         * The outbox is closed first so later send calls fail, then the jobs are cancelled, and
         * any exception from closing the connection is discarded.
         */
        fun close() {
            out.close()
            for (job in jobs) job.cancel()
            runCatching { conn.close() }
        }
    }

    private class Intent(
        val sessionType: String,
        val target: String,
        val kind: CallKind,
        val urgency: Urgency,
        val runningOnly: Boolean = false,
    )

    private class Invited(
        val callId: String,
        val leg: Leg,
        val to: String,
        val target: String,
        val rtp: UdpChannel,
        val floorCh: UdpChannel,
        val info: McpttInfo,
        val offer: SdpOffer,
        val ok: ByteArray,
        val deadline: Long,
    )

    /**
     * A request awaiting its response, finished through done with either a SipResponse or a
     * failure.
     */
    private class Pending(
        val method: String,
        val deadline: Long,
        val done: (Result<SipResponse>) -> Unit,
    )

    private class VideoCall(
        val group: String,
        val leg: Leg,
        var cseq: Long,
        val to: String,
        val remoteTarget: String,
        val answer: SdpAnswer,
        val srtp: CallSrtp,
        val rtp: UdpChannel,
        val ctl: UdpChannel,
        val floor: FloorParticipant,
        val ssrc: Long,
        val kind: CallKind,
        val caller: String?,
    ) {
        /**
         * Same 32-message drop-oldest rule as the audio call.
         */
        val floorOut = Channel<ByteArray>(32, BufferOverflow.DROP_OLDEST)
        val sending = MutableStateFlow<Burst?>(null)
        val jobs = ArrayList<Job>(4)
        var natAt: Long = 0L
        /**
         * Keyed by SSRC like the audio senders, but holding H264 packetizers.
         */
        val senders = HashMap<Long, H264Packetizer>()
    }

    private class VideoInvited(
        val callId: String,
        val leg: Leg,
        val to: String,
        val target: String,
        val rtp: UdpChannel,
        val ctl: UdpChannel,
        val info: McpttInfo,
        val offer: SdpOffer,
        val ok: ByteArray,
        val deadline: Long,
    )
}
