/*
 * Defines a push-to-talk client whose mutable state is driven by a single actor coroutine. The
 * actor is started at construction and pulls queued closures from a bounded inbox, running each
 * one in turn. After every step it runs the due timers and re-arms them. Observers read the client
 * through the `state` StateFlow, and `mediaStats` reads the atomic media counters without going
 * through the actor. When the loop ends, for whatever reason, the client shuts down and cancels
 * every coroutine it launched.
 */
package org.pellenia.mcx.core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import org.pellenia.mcx.core.mcdata.MsgId
import org.pellenia.mcx.core.media.SrtpContext
import org.pellenia.mcx.core.sdp.SdpAnswer
import org.pellenia.mcx.core.sdp.SdpException
import org.pellenia.mcx.core.sdp.SdpOffer
import org.pellenia.mcx.core.sip.SipResponse

class McxClient(
    private val config: ClientConfig,
    private val connector: StreamConnector,
    private val udp: UdpFactory,
    private val audioIn: AudioInput,
    private val audioOut: AudioOutput,
    scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val log: McxLog = McxLog.none,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val videoIn: VideoSource? = null,
    private val videoOut: VideoSink? = null,
) {
    companion object {
        const val REREGISTER_AT = 0.8
        const val NAT_KEEPALIVE_MS = 15_000L
        const val RECONNECT_MIN_MS = 1_000L
        const val RECONNECT_MAX_MS = 30_000L
        const val STABLE_FLOW_MS = 60_000L
        const val DEFAULT_FLOW_TIMER_S = 120
        const val REGISTER_EXPIRES = 3600
        private const val AFFILIATION_EXPIRES = 3600
        const val TRANSACTION_TIMEOUT_MS = 10_000L
        const val PLI_EVERY_MS = 1_000L
        private const val ELSEWHERE_MS = 90_000L
        private const val MAX_ELSEWHERE = 8
        const val PONG_TIMEOUT_MS = 10_000L
        const val CONNECT_TIMEOUT_MS = 10_000L
        const val MAX_MESSAGES = 500
        private const val MAX_ALERTS = 20
        const val MAX_SDS_BYTES = 8192
        const val USER_HUNG_UP = "user hung up"
        private const val IND_EMERGENCY = 4096
        private const val IND_IMMINENT_PERIL = 2048
        private const val IND_NORMAL = 32768
        private const val READ_BUFFER = 16 * 1024
        private const val INBOX = 256
        private const val INVITED_ACK_MS = 10_000L
    }

    /** An outstanding SIP transaction awaiting its response. */
    private class Pending(
        val method: String,
        val deadline: Long,
        val done: (Result<SipResponse>) -> Unit,
    )

    // This is a child of the caller scope's Job, so cancelling that scope also stops the client.
    // Because it is a supervisor, one failed child coroutine does not cancel its siblings.
    private val job = SupervisorJob(scope.coroutineContext[Job])

    /** Logs failures of the client's coroutines instead of letting them escape;
     *  [CancellationException] passes through untouched. */
    private val crashGuard =
        CoroutineExceptionHandler { _, err ->
            if (err !is kotlinx.coroutines.CancellationException) {
                log.log(McxLog.Level.ERROR, "client job failed: ${err.javaClass.simpleName}")
            }
        }
    // Every coroutine the client launches runs here. It inherits the caller's context but uses the
    // client's own job and crash handler, so `job.cancel()` stops all of them together.
    private val cs = CoroutineScope(scope.coroutineContext + job + crashGuard)
    // Holds up to INBOX (256) pending closures. Each closure is run by the actor, and none of them
    // runs at the same time as another.
    private val inbox = Channel<() -> Unit>(INBOX)
    private val ops = Mutex()

    private val closed = AtomicBoolean(false)
    private val pttWanted = AtomicBoolean(false)

    // The client starts out Unregistered, with both other state fields null.
    private val _state = MutableStateFlow(ClientState(Registration.Unregistered, null, null))

    /** The client's whole state. Collect this; never poke the client's mutable mechanics. */
    val state: StateFlow<ClientState> = _state.asStateFlow()

    // These counters are atomics so that `mediaStats` can read them from any thread while other
    // code updates them.
    private val rtpSent = AtomicLong()
    private val rtpReceived = AtomicLong()
    private val srtpRejected = AtomicLong()
    private val videoSent = AtomicLong()
    private val videoShown = AtomicLong()
    private val plisSent = AtomicLong()
    private val framesPlayed = AtomicLong()
    private val framesConcealed = AtomicLong()

    private val videoWanted = AtomicBoolean(false)
    private val videoOps = Mutex()

    private var messages: List<DataMessage> = emptyList()
    private val conversations = HashMap<String, MsgId>()

    private val instance = Ids.uuid()
    private val contactUser = "c" + Ids.hex(8)
    // The registration Call-ID and tag are created once for each client instance. They are not
    // regenerated.
    private val regCallId = Ids.callId()
    private val regTag = Ids.tag()
    private var flowTimerS = DEFAULT_FLOW_TIMER_S
    // The reconnect delay starts at the lower bound RECONNECT_MIN_MS. RECONNECT_MAX_MS is the
    // paired upper bound.
    private var reconnectDelay = RECONNECT_MIN_MS
    private val pending = HashMap<String, Pending>()
    private var alerts: List<EmergencyAlert> = emptyList()
    private var scanList: List<String> = emptyList()
    private var elsewhere: List<OtherCall> = emptyList()

    private var affiliation: List<String>? = null
    private var armedAt: Long? = null
    private var bindingEndsAt: Long? = null
    private var burstId: Int = 0
    private var call: Call? = null
    private var flow: Flow? = null
    private var invited: Invited? = null
    private var lastNetworkChange: Long? = null
    private var ownId: String? = null
    private var pingAt: Long? = null
    private var pongBy: Long? = null
    private var reRegisterAt: Long? = null
    private var reconnectAt: Long? = null
    private var reconnecting: Boolean = false
    private var regCseq: Long = 0L
    private var registered: Boolean = false
    private var rejoinGroup: String? = null
    private var selectedGroup: String? = null
    private var timerJob: Job? = null
    private var token: String? = null
    private var tokenExp: Long? = null
    private var video: VideoCall? = null
    private var videoInvited: VideoInvited? = null
    private var wantRegistered: Boolean = false

    // Run the actor loop.
    init {
        // The actor is launched as the object is built, so queued steps begin running immediately.
        // The launch uses `cs`, so its failures reach `crashGuard`.
        cs.launch { actor() }
    }

    /** Snapshot of the media counters (see [MediaStats]). Off the actor — counters are atomics. */
    fun mediaStats(): MediaStats =
        MediaStats(
            rtpSent = rtpSent.get(),
            rtpReceived = rtpReceived.get(),
            framesPlayed = framesPlayed.get(),
            framesConcealed = framesConcealed.get(),
            srtpRejected = srtpRejected.get(),
            videoSent = videoSent.get(),
            videoShown = videoShown.get(),
            plisSent = plisSent.get(),
        )

    // Builds the four SRTP contexts for a call from an offer/answer pair. Media is sent with the
    // offer's media key and received with the answer's. The floor context used for sending is
    // built from the offer's floor key, and the floor context used for receiving from the
    // answer's.
    @Throws(SdpException::class)
    private fun srtpOf(
        offer: SdpOffer,
        answer: SdpAnswer,
    ): CallSrtp {
        val sendKey = offer.mediaKey
        val recvFloor = offer.floorKey
        val recvKey = answer.mediaKey
        val sendFloor = answer.floorKey
        // All four keys must be present. If any one is null, `require` evaluates its message
        // lambda, and that lambda throws SdpException. So callers see SdpException, not
        // IllegalArgumentException.
        require(sendKey != null && recvFloor != null && recvKey != null && sendFloor != null) {
            throw SdpException("the answer has no SRTP keys")
        }
        return CallSrtp(
            send = SrtpContext(sendKey),
            recv = SrtpContext(recvKey),
            sendFloor = SrtpContext(recvFloor),
            recvFloor = SrtpContext(sendFloor),
        )
    }

    /** Runs queued steps one at a time, then the due timers after each step.
     *  A failing step or timer is logged and the loop goes on; when the inbox
     *  closes or the loop itself fails, the client shuts down. */
    private suspend fun actor() {
        try {
            // Iterating over the channel suspends until the next closure arrives. The loop ends
            // normally only once the inbox has been closed.
            for (step in inbox) {
                // A failing step is caught here so that it cannot end the loop. Timers still run
                // afterwards, because the step may have already changed state before it threw.
                try {
                    step()
                } catch (e: Exception) {
                    log.log(McxLog.Level.ERROR, "client step failed: ${e.javaClass.simpleName}")
                }
                try {
                    // Timers are run and then re-armed after every step, including one that
                    // failed. This means a deadline that came due while the step ran is processed
                    // before the next queued closure.
                    runTimers()
                    arm()
                } catch (e: Exception) {
                    log.log(McxLog.Level.ERROR, "client timer step failed: ${e.javaClass.simpleName}")
                }
            }
        } finally {
            // This runs whether the loop finished because the inbox was closed, was cancelled, or
            // threw. `shutdownNow` comes first and `job.cancel` second, so the client releases its
            // state before all coroutines in `cs` are cancelled.
            shutdownNow()
            job.cancel()
        }
    }
}
