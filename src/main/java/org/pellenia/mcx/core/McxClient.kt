/*
 * Defines a push-to-talk client whose mutable state is driven by a single actor coroutine. The
 * actor is started at construction and pulls queued closures from a bounded inbox, running each
 * one in turn. After every step it runs the due timers and re-arms them. Observers read the client
 * through the `state` StateFlow, and `mediaStats` reads the atomic media counters without going
 * through the actor. When the loop ends, for whatever reason, the client shuts down and cancels
 * every coroutine it launched.
 */
package org.pellenia.mcx.core

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.pellenia.mcx.core.McxLog.Level.INFO
import org.pellenia.mcx.core.McxLog.Level.WARN
import org.pellenia.mcx.core.floor.FloorAction
import org.pellenia.mcx.core.floor.FloorMessage
import org.pellenia.mcx.core.floor.FloorParticipant
import org.pellenia.mcx.core.mcdata.DataPayload
import org.pellenia.mcx.core.mcdata.Disposition
import org.pellenia.mcx.core.mcdata.FileMeta
import org.pellenia.mcx.core.mcdata.McDataBody
import org.pellenia.mcx.core.mcdata.McDataException
import org.pellenia.mcx.core.mcdata.McDataInfo
import org.pellenia.mcx.core.mcdata.MsgId
import org.pellenia.mcx.core.mcdata.MsgType
import org.pellenia.mcx.core.mcdata.Notification
import org.pellenia.mcx.core.mcdata.Signalling
import org.pellenia.mcx.core.mcdata.peekType
import org.pellenia.mcx.core.media.G711
import org.pellenia.mcx.core.media.H264Packetizer
import org.pellenia.mcx.core.media.JitterBuffer
import org.pellenia.mcx.core.media.Pcmu
import org.pellenia.mcx.core.media.Playout
import org.pellenia.mcx.core.media.RTP_HEADER
import org.pellenia.mcx.core.media.RtpPacket
import org.pellenia.mcx.core.media.RtpPacketizer
import org.pellenia.mcx.core.media.SrtpContext
import org.pellenia.mcx.core.media.SrtpKey
import org.pellenia.mcx.core.media.VideoFrame
import org.pellenia.mcx.core.media.rtcpEmptyReceiverReport
import org.pellenia.mcx.core.scan.Activity
import org.pellenia.mcx.core.scan.shouldSwitch
import org.pellenia.mcx.core.sdp.Sdp
import org.pellenia.mcx.core.sdp.SdpAnswer
import org.pellenia.mcx.core.sdp.SdpException
import org.pellenia.mcx.core.sdp.SdpOffer
import org.pellenia.mcx.core.sip.Header
import org.pellenia.mcx.core.sip.Leg
import org.pellenia.mcx.core.sip.McpttBody
import org.pellenia.mcx.core.sip.McpttInfo
import org.pellenia.mcx.core.sip.Requests
import org.pellenia.mcx.core.sip.SipMessage
import org.pellenia.mcx.core.sip.SipRequest
import org.pellenia.mcx.core.sip.SipResponse
import org.pellenia.mcx.core.sip.StreamItem
import org.pellenia.mcx.core.sip.responseTo

class McxClient(
    private val config: ClientConfig,
    private val connector: StreamConnector,
    private val udp: UdpFactory,
    private val audioIn: AudioInput,
    private val audioOut: AudioOutput,
    scope: CoroutineScope,
    internal val clock: () -> Long = { System.currentTimeMillis() },
    internal val log: McxLog = McxLog.None,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    internal val videoIn: VideoSource? = null,
    internal val videoOut: VideoSink? = null,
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
        /**
         * Upper bound on the alert list kept by ownAlert.
         */
        private const val MAX_ALERTS = 20
        const val MAX_SDS_BYTES = 8192
        const val USER_HUNG_UP = "user hung up"
        private const val IND_EMERGENCY = 4096
        private const val IND_IMMINENT_PERIL = 2048
        private const val IND_NORMAL = 32768
        internal const val READ_BUFFER = 16 * 1024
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
    internal val inbox = Channel<() -> Unit>(INBOX)
    // Serializes the single-flight public operations.
    private val ops = Mutex()

    private val closed = AtomicBoolean(false)
    /**
     * Atomic because pushToTalk writes it on the caller's thread while syncPtt reads it later;
     * only the latest value is acted on.
     */
    private val pttWanted = AtomicBoolean(false)

    // The client starts out Unregistered, with both other state fields null.
    private val _state = MutableStateFlow(ClientState(Registration.Unregistered, null, null))

    /** The client's whole state. Collect this; never poke the client's mutable mechanics. */
    val state: StateFlow<ClientState> = _state.asStateFlow()

    // These counters are atomics so that `mediaStats` can read them from any thread while other
    // code updates them.
    private val rtpSent = AtomicLong()
    internal val rtpReceived = AtomicLong()
    internal val srtpRejected = AtomicLong()
    private val videoSent = AtomicLong()
    internal val videoShown = AtomicLong()
    internal val plisSent = AtomicLong()
    private val framesPlayed = AtomicLong()
    private val framesConcealed = AtomicLong()

    /** Whether video transmission is requested; applied by [syncVideo]. */
    private val videoWanted = AtomicBoolean(false)
    /** Serializes video join/start/leave operations. */
    private val videoOps = Mutex()

    /**
     * Replaced with a new list on each change rather than edited in place, so a list already
     * published in the state is not altered later.
     */
    private var messages: List<DataMessage> = emptyList()
    /**
     * Overwritten by the conversation id of each received message, so a reply reuses the id the
     * peer last used.
     */
    private val conversations = HashMap<String, MsgId>()

    /**
     * Both values are matched against returned Contact headers in grantedExpires to pick out this
     * client's own binding.
     */
    private val instance = Ids.uuid()
    /**
     * Fixed for the life of the client, so contact() gives the same user part on every request.
     */
    private val contactUser = "c" + Ids.hex(8)
    // The registration Call-ID and tag are created once for each client instance. They are not
    // regenerated.
    private val regCallId = Ids.callId()
    private val regTag = Ids.tag()
    /**
     * Defaults to 120 s. A Flow-Timer header outside 10..3600 or not numeric also gives 120.
     */
    private var flowTimerS = DEFAULT_FLOW_TIMER_S
    // The reconnect delay starts at the lower bound RECONNECT_MIN_MS. RECONNECT_MAX_MS is the
    // paired upper bound.
    private var reconnectDelay = RECONNECT_MIN_MS
    /** Transactions awaiting their final response, keyed by the branch of their topmost
     *  Via. */
    private val pending = HashMap<String, Pending>()
    /** Recent emergency alerts, newest first; mirrored into [ClientState.alerts]. */
    private var alerts: List<EmergencyAlert> = emptyList()
    /**
     * The groups being scanned, passed to shouldSwitch when a group call competes with the current
     * one.
     */
    private var scanList: List<String> = emptyList()
    private var elsewhere: List<OtherCall> = emptyList()

    /**
     * Null means affiliation was never set, and publishAffiliation then sends nothing; an empty
     * list still publishes zero groups.
     */
    private var affiliation: List<String>? = null
    // The deadline the current timerJob waits for, used to skip needless rescheduling.
    internal var armedAt: Long? = null
    /** When the sign-in runs out. */
    private var bindingEndsAt: Long? = null
    /**
     * Incremented for every StartTalking action, so each talk burst gets a new id.
     */
    private var burstId: Int = 0
    /**
     * The established call. It is set in onAck only after the answer has been parsed and SRTP
     * derived, and a BYE whose Call-ID matches it ends it.
     */
    private var call: Call? = null
    private var flow: Flow? = null
    // An incoming invitation whose deadline is its ACK wait; it is dropped when that deadline
    // passes.
    private var invited: Invited? = null
    private var lastNetworkChange: Long? = null
    /** Our own identity, used to build a leg for answers to INVITEs that are not our
     *  current call. */
    private var ownId: String? = null
    /**
     * Deadline for sending the next keep-alive ping, set by `schedulePing`.
     */
    private var pingAt: Long? = null
    /**
     * Non-null while a pong is awaited; a Pong that arrives when this is null is ignored.
     */
    private var pongBy: Long? = null
    // Time of the next re-registration; runTimers acts on it only while registered is true.
    private var reRegisterAt: Long? = null
    private var reconnectAt: Long? = null
    /**
     * True while a connect started by `retryNow` is in flight, so a second call does not open a
     * parallel connection.
     */
    private var reconnecting: Boolean = false
    private var regCseq: Long = 0L
    /**
     * While this is false, every incoming INVITE that passes the MCPTT info check is rejected with
     * 480.
     */
    private var registered: Boolean = false
    /**
     * Group to rejoin; it is cleared when a call already exists or a rejoin is refused with a code
     * other than 503.
     */
    private var rejoinGroup: String? = null
    /**
     * Passed to shouldSwitch as the selected group. When it is null, the current call's group is
     * used in its place.
     */
    private var selectedGroup: String? = null
    private var timerJob: Job? = null
    private var token: String? = null
    private var tokenExp: Long? = null
    /** State of the video leg; null when not in a video call. */
    internal var video: VideoCall? = null
    private var videoInvited: VideoInvited? = null
    /** Whether registration has been asked for. */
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
            videoFramesSent = videoSent.get(),
            videoFramesShown = videoShown.get(),
            keyframesAsked = plisSent.get(),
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
        val sendFloor = offer.floorKey
        val recvKey = answer.mediaKey
        val recvFloor = answer.floorKey
        // All four keys must be present. If any one is null, `require` evaluates its message
        // lambda, and that lambda throws SdpException. So callers see SdpException, not
        // IllegalArgumentException.
        require(sendKey != null && sendFloor != null && recvKey != null && recvFloor != null) {
            throw SdpException("the answer has no SRTP keys")
        }
        return CallSrtp(
            mediaTx = SrtpContext(sendKey),
            mediaRx = SrtpContext(recvKey),
            floorTx = SrtpContext(sendFloor),
            floorRx = SrtpContext(recvFloor),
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

    /*
     * Exposes registration and group joins as suspending calls that each run under one mutex, so only
     * one public operation is in progress at a time. Each call checks its inputs first, then reads and
     * writes the shared fields inside inActor blocks, and only after that does connecting, waiting or
     * joining. Registration must succeed first, because both join paths throw unless registered is set
     * and no call is in progress.
     */
    /** Register: validate, store the token, then connect and wait for the registration.
     *  Resolves when registered or throws. Serialized against the other single-flight
     *  operations via [ops]; the lock is held across connect + awaitRegister. */
    suspend fun register(accessToken: String, mcpttId: String) = ops.withLock {
        // Validation runs before the actor block, so bad input throws without changing any stored
        // field.
        checkToken(accessToken)
        checkUri(mcpttId)
        // State writes run on the actor.
        inActor {
            token = accessToken
            tokenExp = Ids.jwtExpiryMillis(accessToken)
            ownId = mcpttId
            wantRegistered = true
            reconnectDelay = RECONNECT_MIN_MS
            setRetry(null)
            // Registering, keeping the call and clearing the error and its code.
            _state.update { it.copy(registration = Registration.Registering, lastError = null, failureCode = null) }
        }
        try {
            connectIfNeeded()
            // With the lock held for the whole wait, a join request queues behind it.
            awaitRegister(REGISTER_EXPIRES)
        } catch (ex: McxException) {
            // CancellationException propagates (it is not an McxException).
            try { inActor { registerFailed(ex) } } catch (_: McxException) { }
            throw ex           // register() itself fails
        }
    }

    suspend fun joinGroup(groupUri: String) = ops.withLock {
        checkUri(groupUri)
        // Precondition checks run on the actor; join() runs outside it.
        inActor {
            // Both checks throw code 0 and run before join(), so a rejected request never reaches
            // join().
            if (!registered) throw McxException(code = 0, message = "not registered")
            if (call != null) throw McxException(code = 0, message = "already in a call")
            rejoinGroup = null
        }
        join(groupUri)
    }

    suspend fun startGroupCall(groupUri: String, broadcast: Boolean = false, urgency: Urgency = Urgency.Normal) = ops.withLock {
        checkUri(groupUri)
        // Precondition checks run on the actor; join() runs outside it.
        inActor {
            if (!registered) throw McxException(code = 0, message = "not registered")
            if (call != null) throw McxException(code = 0, message = "already in a call")
            rejoinGroup = null
        }
        // For example, broadcast=false with the default urgency joins as Prearranged with
        // Urgency.Normal.
        val kind = if (broadcast) CallKind.Broadcast else CallKind.Prearranged
        join(Intent(sessionType = "prearranged", target = groupUri, kind = kind, urgency = urgency))
    }

    /*
     * Client state machine whose registration, call, group, scan and affiliation state are changed
     * only by blocks passed through the inbox, so they run one at a time. Public call operations hold
     * the ops mutex for their whole run. Each one validates URIs, checks its preconditions through
     * inActor, and then joins a call with an Intent. Calls heard on other groups are kept in the
     * elsewhere list and mirrored into the state flow. Affiliation is published as a SIP PUBLISH
     * carrying an MCPTT body.
     */
    // ===== Calls ==========================================================
    suspend fun startPrivateCall(userUri: String, urgency: Urgency) = ops.withLock {
        checkUri(userUri)
        inActor {
            if (!registered) throw McxException(0, "not registered")
            if (call != null) throw McxException(0, "already in a call")
            // The comparison with your own identity ignores case, so calling yourself is refused
            // with 488.
            if (ownId?.equals(userUri, true) == true)
                throw McxException(488, "a call to yourself")
            rejoinGroup = null
        }
        join(Intent("private", userUri, CallKind.Private, urgency))
    }

    /**
     * URIs are checked on the caller's thread, so an invalid one throws before anything is queued;
     * duplicates are removed, keeping first-seen order.
     */
    fun setAffiliation(groups: List<String>) {
        groups.forEach { checkUri(it) }
        val normalised = groups.distinct()
        inbox.trySend {
            affiliation = normalised
            // When not registered, the list is only stored.
            if (registered) publishAffiliation()
        }
    }

    /** @param selected the selected group, or null;
     *  @param scan the scan list. */
    fun setScan(selected: String?, scan: List<String>) {
        // Validation runs before queuing, so a bad URI leaves the selected group and scan list
        // unchanged.
        selected?.let { checkUri(it) }
        scan.forEach { checkUri(it) }
        val normScan = scan.distinct()
        inbox.trySend {
            selectedGroup = selected
            scanList = normScan
        }
    }

    /** Switch to [groupUri], hanging up any current call first.
     *
     *  If the join fails, the group is dropped from the calls heard
     *  elsewhere; a 404 is reported as the call having ended. */
    suspend fun switchTo(groupUri: String) = ops.withLock {
        checkUri(groupUri)
        inActor {
            if (!registered) throw McxException(0, "not registered")
            // Any current call is hung up before the new join, so only one call exists at a time.
            call?.let { hangUp(it, null) }
            rejoinGroup = null
        }
        try {
            join(Intent("chat", groupUri, CallKind.Prearranged, Urgency.Normal, true))
        } catch (e: McxException) {
            // A failed join also removes that group from the calls heard elsewhere, whatever the
            // error code.
            inActor { dropElsewhere(groupUri) }
            if (e.code == 404) throw McxException(404, "that call has ended")
            throw e
        }
    }

    /** Step up urgency: hang up and rejoin the same group at the new level. */
    suspend fun raiseUrgency(urgency: Urgency) = ops.withLock {
        val rejoin = inActor {
            val c = call
            if (c == null || c.kind == CallKind.Private) throw McxException(0, "not in a group call")
            // When the call is already at or above the requested level, nothing is hung up and no
            // join follows.
            if (c.urgency >= urgency) return@inActor ""
            hangUp(c, null)
            c.group
        }
        if (rejoin.isNotEmpty()) join(Intent("prearranged", rejoin, CallKind.Prearranged, urgency))
    }

    /** Records a call heard on [groupUri], newest first. Older entries for the
     *  same group and entries of 90 s or older are dropped; at most 8 are kept. */
    private fun remember(groupUri: String, urgency: Urgency, caller: String?) {
        val now = getNow()
        val fresh = OtherCall(groupUri, urgency, caller, now)
        // For example, with entries for B 30 s old, C 95 s old and an older entry for A, recording
        // A gives [A, B]; filtering happens before the cap of 8.
        val merged = (listOf(fresh) + elsewhere
            .filter { it.groupUri != groupUri && now - it.atMillis < ELSEWHERE_MS })
            .take(MAX_ELSEWHERE)
        elsewhere = merged
        _state.update { it.copy(elsewhere = merged) }
    }

    private fun dropElsewhere(groupUri: String) {
        // Returning early avoids emitting a state update when nothing changes.
        if (elsewhere.none { it.groupUri == groupUri }) return
        elsewhere = elsewhere.filterNot { it.groupUri == groupUri }
        _state.update { it.copy(elsewhere = elsewhere) }
    }

    private fun publishAffiliation() {
        // All four of affiliation, flow, token and ownId must be present; if any is missing,
        // nothing is sent.
        val groups = affiliation ?: return
        val f = flow ?: return
        val tk = token ?: return
        val me = ownId ?: return
        val leg = Leg(me, Ids.callId(), Ids.tag(), f.viaHost, contact(), config.userAgent)
        // Each publish uses a fresh call-ID, tag and branch, with CSeq 1 and an expiry of 3600.
        val publish = Requests.publish(config.mcpttPsi, leg, 1, Ids.branch(), tk,
            McpttBody.affiliation(me, groups), AFFILIATION_EXPIRES)
        // A response with a 2xx code is logged as info; any other code is logged as a warning.
        sendRequest(publish) { res ->
            res.onSuccess { r ->
                if (r.code in 200..299) log.log(McxLog.Level.INFO, "affiliated to ${groups.size} group(s)")
                else log.log(McxLog.Level.WARN, "affiliation refused: ${r.code}")
            }
        }
    }

    /*
     * Runs group-communication operations by handing work to the client's command queue and keeping
     * session state (registration, token, flow, current call) in plain fields that those queued
     * lambdas read and change. Suspending entry points hold the ops mutex, post a lambda, then wait on
     * a CompletableDeferred that the lambda completes with the outcome. Fire-and-forget events such as
     * connectivity changes and push-to-talk enqueue into the inbox instead.
     */
    /**
     * Sends an emergency alert for `groupUri` in an out-of-dialogue `MESSAGE`.
     * Local group state is updated only once the `MESSAGE` is **accepted** (a failed/no-answer send
     * leaves it unchanged).
     *
     * @param groupUri the emergency group.
     * @param raise `true` to raise the alert, `false` to cancel it.
     */
    suspend fun sendEmergencyAlert(groupUri: String, raise: Boolean) = ops.withLock {
        checkUri(groupUri)
        val d = CompletableDeferred<Unit>()
        post {
            val f = flow
            val tok = token
            val id = ownId
            // Fails fast with 503 and sends nothing unless a flow, token and own id exist and
            // registration is complete.
            if (f == null || tok == null || id == null || !registered) {
                d.completeExceptionally(McxException(503, "not registered")); return@post
            }
            val leg = Leg(id, Ids.callId(), Ids.tag(), f.viaHost, contact(), config.userAgent)
            sendRequest(
                Requests.message(config.mcpttPsi, leg, 1, Ids.branch(), tok, McpttBody.alert(groupUri, id, raise))
            ) { r ->
                r.onSuccess { resp ->
                    if (resp.code in 200..299) {
                        // Accepted: only now flip local state.
                        ownAlert(groupUri, raise); d.complete(Unit)
                    } else d.completeExceptionally(statusError(resp, "alert"))
                }.onFailure {
                    // Failures that are not already McxException are reported as a 503
                    // McxException, so callers handle one exception type.
                    d.completeExceptionally(if (it is McxException) it else McxException(503, "MESSAGE failed"))
                }
            }
        }
        await(d, "MESSAGE")
    }

    /**
     * External event: device connectivity changed. A second change within 60 s backs off through
     * [scheduleRetry]; otherwise the reconnect delay is reset and a retry is set for now.
     */
    fun networkChanged() {
        inbox.trySend {
            if (!wantRegistered) return@trySend
            if (token == null) return@trySend
            val now = getNow()
            // With the previous change at 10_000 and now 50_000, the gap is 40_000 < 60_000, so
            // recent is true; with no previous change it is false.
            val recent = lastNetworkChange?.let { now - it < 60_000L } ?: false
            lastNetworkChange = now
            // Any existing flow is dropped before a retry is arranged.
            flow?.let { flowLost(it, "network changed") }
            if (recent) scheduleRetry()
            else {
                reconnectDelay = RECONNECT_MIN_MS
                // Skipped while a reconnect is already under way, so no second retry is set.
                if (!reconnecting) setRetry(now)
            }
        }
    }

    /** Joins the chat call of a group by URI. */
    private suspend fun join(groupUri: String) {
        join(Intent("chat", groupUri, CallKind.Chat, Urgency.Normal))
    }

    private suspend fun join(intent: Intent) {
        val rtp = openUdp()
        // If the second channel cannot be opened, the first is closed before rethrowing.
        val floorCh = try { openUdp() } catch (e: McxException) { rtp.close(); throw e }
        val d = CompletableDeferred<Unit>()
        try {
            post { invite(intent, rtp, floorCh, d) }
            await(d, "INVITE")
        } catch (e: McxException) {
            // Close the freshly-opened channels before passing the failure on.
            rtp.close(); floorCh.close()
            throw e
        }
    }

    fun pushToTalk(pressed: Boolean) {
        pttWanted.set(pressed)
        // If the inbox refuses the command, hand it over from a coroutine unless the client is closed.
        if (!inbox.trySend { syncPtt() }.isSuccess && !closed.get()) {
            // postFromIo is called from a coroutine, so the command is passed on without blocking
            // the caller.
            cs.launch { postFromIo { syncPtt() } }
        }
    }

    private fun syncPtt() {
        val c = call ?: return
        val want = pttWanted.get()
        // Acts only when the wanted state differs from the floor's, so repeated presses with the
        // same value do nothing.
        if (want != c.floor.pressed) apply(c, c.floor.ptt(want, getNow()))
    }

    /**
     * Leaves the current group call. [byUser] marks a hangup by the user, which is sent with the
     * reason "user hung up". Best-effort: the wait for the hangup is bounded to 12 s.
     */
    suspend fun leaveGroup(byUser: Boolean = true): Unit = ops.withLock {
        try {
            val d = CompletableDeferred<Unit>()
            post { bye(d, if (byUser) USER_HUNG_UP else null) }
            // On timeout this yields null and the method returns normally.
            withTimeoutOrNull(12_000L) { d.await() }
        } catch (_: McxException) {
            // Best-effort hangup: a failure here is not reported to the caller.
        }
    }

    /*
     * Keeps a messaging client's session state inside a single actor that runs the closures queued on
     * the inbox channel. Public suspend calls post closures there and wait for their results through
     * CompletableDeferred values, each with a timeout. The ops mutex keeps the steps of unregister in
     * order: leave the group, stop wanting a registration, send an optional de-REGISTER, then tear
     * down. close queues one shutdown closure that also closes the inbox, so no closure is accepted
     * after it.
     */
    suspend fun unregister() {
        ops.withLock {
            try {
                // leave the group first, bounded by a timeout
                val d = CompletableDeferred<Unit>()
                post { bye(d) }
                // A timeout here returns null, which is ignored, so a group leave that gets no
                // reply still lets de-registration go ahead.
                withTimeoutOrNull(12000L) { d.await() }
                // stop wanting a registration; only de-REGISTER when a binding is live
                val needRegister = inActor {
                    wantRegistered = false
                    rejoinGroup = null
                    setRetry(null)
                    // The block's last expression becomes the value returned by inActor.
                    registered && flow != null
                }
                // best-effort de-REGISTER
                if (needRegister) {
                    try {
                        // An expiry of 0 asks for de-registration. If there is no reply within 12
                        // s, await throws McxException 408, which is only logged so the teardown
                        // below still runs.
                        awaitRegister(0)
                    } catch (e: McxException) {
                        log.log(McxLog.Level.WARN, "unregister not answered: ${e.message}")
                    }
                }
                // then tear down.
                inActor {
                    registered = false
                    reRegisterAt = null
                    bindingEndsAt = null
                    pingAt = null
                    pongBy = null
                    flow?.let { closeFlow(it) }
                    _state.update { it.copy(registration = Registration.Unregistered, call = null, lastError = null) }
                }
            } catch (_: McxException) {
            }
        }
    }

    // Push a fresh bearer token to the live client. Stores the token and its JWT expiry and, if
    // already registered, sends a re-REGISTER carrying the new token. Fire-and-forget.
    fun updateToken(accessToken: String) {
        // The token is checked on the caller's thread, so a bad token throws before anything is
        // queued.
        checkToken(accessToken)
        // trySend never suspends, so if the inbox will not take the closure, the token update is
        // dropped without notice.
        inbox.trySend {
            token = accessToken
            tokenExp = Ids.jwtExpiryMillis(accessToken)
            if (registered && flow != null) {
                reRegisterAt = null
                sendRegister(REGISTER_EXPIRES) { e ->
                    if (e != null) log.log(McxLog.Level.WARN, "refresh failed: ${e.message}")
                }
            }
        }
    }

    // Idempotent. The actor tears the session down via shutdownNow() then closes the inbox, so no
    // posted block runs after shutdown. CAS-guarded so repeated callers enqueue at most one shutdown.
    // The job is cancelled directly when the inbox no longer accepts the shutdown block.

    fun close() {
        if (!closed.compareAndSet(false, true)) return
        // isSuccess is false once the inbox is closed, and in that case the job is cancelled
        // instead.
        if (!inbox.trySend { shutdownNow(); inbox.close() }.isSuccess) {
            job.cancel()
        }
    }

    private suspend fun post(block: () -> Unit) {
        try {
            inbox.send(block)
        } catch (e: ClosedSendChannelException) {
            // Turns the channel's exception into McxException with code 0, so callers handle a
            // single exception type.
            throw McxException(0, "client closed")
        }
    }

    // Run on the actor and return its result, so shared state stays actor-owned.
    private suspend fun <T> inActor(block: () -> T): T {
        val d = CompletableDeferred<T>()
        post {
            try {
                // A throw inside the block is passed to the waiting caller instead of escaping
                // into the actor loop.
                d.complete(block())
            } catch (t: Throwable) {
                d.completeExceptionally(t)
            }
        }
        // If there is no result within 10000 ms, inActor throws McxException, but an exception
        // thrown by the block itself reaches the caller unchanged.
        return withTimeoutOrNull(10000L) { d.await() }
            ?: throw McxException(0, "client closed or stuck")
    }

    private suspend fun await(d: CompletableDeferred<Unit>, what: String) {
        try {
            withTimeout(12000L) { d.await() }
        } catch (_: TimeoutCancellationException) {
            throw McxException(408, "$what: no answer")
        }
    }

    private suspend fun awaitRegister(expires: Int) {
        val d = CompletableDeferred<Unit>()
        post {
            sendRegister(expires) { e ->
                if (e == null) d.complete(Unit) else d.completeExceptionally(e)
            }
        }
        await(d, "REGISTER")
    }

    /*
     * Keeps one TLS flow to a SIP server. It connects with a timeout and attaches the connection as
     * the current Flow. Socket events become closures posted to an inbox, so they act on client state
     * only in the order they are queued. When the flow drops or registration fails, the client clears
     * its registration timers, fails waiting requests and publishes the failure through the state
     * flow. While registration is still wanted and a token is held, it schedules one jittered
     * exponential-backoff retry.
     */
  /**
   * The flow check and the attach are two separate inActor calls with the connect between them, so
   * another flow can appear in the gap; attach then closes the new connection. If attach throws
   * McxException, the connection is closed before rethrowing so it is not left open.
   */
  private suspend fun connectIfNeeded() {
    if (inActor { flow != null })
        return
    val connection = connect()
    try {
      inActor { attach(connection) }
    } catch (cause: McxException) {
      runCatching { connection.close() }
      throw cause
    }
  }

  private suspend fun connect(): StreamConnection {
    // Any exception from the connector becomes a 503 McxException carrying only the exception's
    // class name; a null from the 10 000 ms timeout becomes a 503 with "timed out".
    val connection = try {
      withTimeoutOrNull<StreamConnection?>(CONNECT_TIMEOUT_MS) {
        connector.connect(config.sipHost, config.sipPort)
      }
    } catch (cause: Exception) {
      throw McxException(503, "no TLS connection to the server: ${cause.javaClass.simpleName}")
    }
    if (connection == null)
      throw McxException(503, "no TLS connection to the server: timed out")
    return connection
  }

  private fun attach(connection: StreamConnection): Boolean {
    if (flow != null) {
      runCatching { connection.close() }
      return false
    }
    val f = Flow(connection)
    flow = f
    // One job reads and parses the connection into the inbox; the second writes the flow's
    // outgoing bytes to the connection.
    f.jobs += cs.launch(io) { readLoop(connection, f) }
    f.jobs += cs.launch(io) { pumpWrites(f, connection) }
    log.log(McxLog.Level.INFO, "TLS flow up to ${config.sipHost}:${config.sipPort}")
    return true
  }

  /**
   * Posts [block] to the inbox without suspending; it is dropped if the inbox is full or closed.
   */
  internal fun postQuietly(block: () -> Unit) {
    inbox.trySend(block)
  }

  private fun openUdp(): UdpChannel {
    return try {
      udp.open()
    } catch (cause: Exception) {
      throw McxException(0, "no UDP socket: ${cause.javaClass.simpleName}")
    }
  }

  /** Accepts only a compact JWS: three base64url parts of 16 to 16384 characters in all. */
  private fun checkToken(t: String) {
    require(
      t.length in 16..16384 &&
        t.count { it == '.' } == 2 &&
        t.all { (it.isLetterOrDigit() && it < '\u0080') || it in "-_." }
    ) { "the access token is not a compact JWS" }
  }

  /** Accepts a sip: or sips: URI with a user part, no longer than 256 printable ASCII characters. */
  private fun checkUri(u: String) {
    // Control characters, space, DEL and above, and the characters <>", are all rejected, so
    // "sip:1000@host" passes and "sip:1000 @host" does not.
    require(
      u.length <= 256 &&
        (u.startsWith("sip:") || u.startsWith("sips:")) &&
        '@' in u &&
        u.none { it <= ' ' || it >= '\u007f' || it in "<>\"," }
    ) { "not a SIP URI" }
  }

  internal val now: Long
    get() = clock()

  private fun closeFlow(f: Flow) {
    if (flow === f) flow = null
    f.close()
    // Fail every request still waiting for a response on this flow.
    val waiting = pending.values.toList()
    pending.clear()
    for (call in waiting)
      call.done(Result.failure(McxException(503, "connection lost")))
  }

  /**
   * Posts [block] to the inbox, suspending while it is full. Nothing is delivered once the
   * inbox is closed.
   */
  internal suspend fun postFromIo(block: () -> Unit) {
    try {
      inbox.send(block)
    } catch (closed: ClosedSendChannelException) {
      // the client was closed: nothing to deliver
    }
  }

  /**
   * The TLS flow [f] was lost. Ignored unless it is the current flow; otherwise ends the calls,
   * closes the flow and schedules a reconnect while registration is wanted.
   */
  internal fun flowLost(f: Flow, reason: String) {
    if (flow !== f) return
    log.log(McxLog.Level.WARN, "TLS flow lost: $reason")
    // A flow that stayed up long enough resets the backoff. The group of a chat call is kept
    // so that it can be rejoined later.
    if (now - f.upSince >= STABLE_FLOW_MS) reconnectDelay = RECONNECT_MIN_MS
    val c = call
    if (c != null && c.kind == CallKind.Chat) rejoinGroup = c.group
    endCall("call ended: connection lost")
    endVideo("video call ended: connection lost")
    dropVideoInvited()
    val wasRegistered = registered
    registered = false
    reRegisterAt = null
    bindingEndsAt = null
    pingAt = null
    pongBy = null
    closeFlow(f)
    // The Failed state is published only if the client was registered or meant to be.
    if (wasRegistered || wantRegistered) {
      _state.update { it.copy(registration = Registration.Failed, lastError = "connection lost", failureCode = 503) }
    }
    if (wantRegistered && token != null) scheduleRetry()
  }

  /** The registration failed: an error that is not transient stops the retries. */
  private fun registerFailed(error: McxException) {
    registered = false
    reRegisterAt = null
    // Only a code that transient rejects clears wantRegistered, which also stops the retry
    // scheduled at the end.
    if (!transient(error.code)) {
      wantRegistered = false
      rejoinGroup = null
      setRetry(null)
    }
    _state.update { it.copy(registration = Registration.Failed, lastError = error.message, failureCode = error.code) }
    if (wantRegistered && token != null) scheduleRetry()
  }

  private fun scheduleRetry() {
    // A pending timer or a reconnect in progress blocks a second schedule.
    if (reconnectAt != null || reconnecting) return // one timer only
    val base = reconnectDelay
    // With base 1 000 the wait is 500 to 999 ms and the next base becomes 2 000. From base 16 000
    // the next base is capped at 30 000, after which each wait falls between 15 000 and 29 999 ms.
    val wait = base / 2 + (Math.random() * (base / 2)).toLong() // jitter
    reconnectDelay = minOf(base * 2, RECONNECT_MAX_MS)
    setRetry(now + wait)
  }

  private fun setRetry(at: Long?) {
    // Passing null cancels the timer and also publishes the null to observers.
    reconnectAt = at
    _state.update { it.copy(retryAt = at) }
  }

    /*
     * Keeps a client registered over one connection ("flow") at a time and matches SIP responses to
     * the requests it sent. State changes run as actions on an event loop fed through `inbox`, while
     * connecting and joining run in coroutines that hand their results back through that loop.
     * `sendRequest` records each transaction under its top Via branch, and `onResponse` completes it
     * on the final response; anything unmatched goes to `strayResponse`. Items from a connection other
     * than the current `flow` are dropped, so a replaced connection cannot change state.
     */
    private fun retryNow() {
        // Without a token, or with a connect already running, there is nothing to retry.
        if (!wantRegistered || token == null || reconnecting) return
        _state.update { it.copy(registration = Registration.Registering) }
        val f = flow
        if (f != null) {
            // A live flow only needs a new REGISTER with a 3600-second expiry; no reconnect is
            // done.
            sendRegister(REGISTER_EXPIRES) { }
            return
        }
        reconnecting = true
        cs.launch {
            // Connect off the event loop; only the outcome is handed back to it.
            val c = try {
                connect()
            } catch (e: McxException) {
                postFromIo {
                    reconnecting = false
                    if (wantRegistered) registerFailed(e)
                }
                return@launch
            }
            try {
                inbox.send {
                    reconnecting = false
                    // `wantRegistered` may have been cleared during the connect, so the new
                    // connection is closed instead of attached.
                    if (!wantRegistered) {
                        runCatching { c.close() }
                    } else if (attach(c)) {
                        sendRegister(REGISTER_EXPIRES) { }
                    }
                }
            } catch (e: ClosedSendChannelException) {
                // The event loop is gone, so nobody else will close this connection.
                runCatching { c.close() }
            }
        }
    }

    /** Rejoins the remembered group call while holding the user-operation mutex. */
    private fun rejoinIfWanted() {
        val group = rejoinGroup ?: return
        if (call != null) { rejoinGroup = null; return } // already in a call
        cs.launch {
            ops.withLock {
                val proceed = try {
                    // Rechecked on the event loop after the mutex is taken, because the group,
                    // registration or call may have changed while waiting.
                    inActor { rejoinGroup == group && registered && call == null }
                } catch (e: McxException) {
                    false
                }
                if (!proceed) return@withLock
                try {
                    join(group)
                    log.log(McxLog.Level.INFO, "rejoined the group call")
                } catch (me: McxException) {
                    // On 503, `rejoinGroup` is left set and no error is reported; other codes end
                    // the rejoin attempt.
                    if (me.code != 503) {
                        log.log(McxLog.Level.WARN, "rejoin refused: ${me.code}")
                        try {
                            inActor {
                                // The group is cleared only if it is still the one tried, so a
                                // newer request is not lost.
                                if (rejoinGroup == group) rejoinGroup = null
                                _state.update {
                                    it.copy(
                                        lastError = "could not rejoin the group call: ${me.message}",
                                    )
                                }
                            }
                        } catch (ignored: McxException) {
                        }
                    }
                }
            }
        }
    }

    /** Handles an item read from the given flow. */
    internal fun onStreamItem(f: Flow, item: StreamItem) {
        if (flow !== f) return // a replaced connection
        when (item) {
            // This ends a ping round and schedules the next one.
            StreamItem.Pong -> if (pongBy != null) { pongBy = null; schedulePing() }
            is StreamItem.Message -> when (val m = item.message) {
                is SipResponse -> onResponse(m)
                is SipRequest -> onRequest(f, m)
            }
        }
    }

    /** Schedules the next ping at 80–100% of the flow timer, with random jitter. */
    private fun schedulePing() {
        if (!registered) return
        val period = flowTimerS * 1000L
        // For example, a 120 s timer gives 120000 ms, and the ping falls 96000 to 120000 ms from
        // now.
        pingAt = getNow() + (period * 0.8).toLong() + (Math.random() * period * 0.2).toLong()
    }

    private fun sendRequest(req: SipRequest, done: (Result<SipResponse>) -> Unit) {
        val f = flow
        if (f == null) {
            // Fails at once with code 503, which callers such as `rejoinIfWanted` treat as
            // retryable.
            done(Result.failure(McxException(503, "not connected")))
            return
        }
        // The request must carry a top Via branch, which becomes its transaction key; it has a
        // 10-second deadline.
        pending[req.topBranch!!] = Pending(req.method, getNow() + TRANSACTION_TIMEOUT_MS, done)
        // The entry is already recorded, so it stays in `pending` after the flow is reported lost.
        if (!f.send(req.encode())) flowLost(f, "send queue full")
    }

    private fun onResponse(r: SipResponse) {
        val branch = r.topBranch
        val p = branch?.let { pending[it] }
        // The CSeq method must also match, so a response whose branch matches a different method
        // is treated as stray.
        if (branch == null || p == null || r.cseq?.second != p.method) {
            strayResponse(r)
            return
        }
        // Provisional responses keep the transaction pending until a final one arrives.
        if (!r.isFinal) return
        pending.remove(branch)
        p.done(Result.success(r))
    }

    /** Handles a response with no pending transaction. A 2xx to an INVITE that is not
     *  our current call is acknowledged and then ended with a BYE. */
    private fun strayResponse(r: SipResponse) {
        if (r.code !in 200..299 || r.cseq?.second != "INVITE") return
        val c = call
        if (c != null && c.leg.callId == r.callId) {
            // Resends the stored ACK, because the peer repeats the 200 until it sees one.
            flow?.send(c.ack) // a retransmission of the 200 for the connected call
            return
        }
        // If any header or identity needed for the dialog is missing, the answer is dropped
        // without reply.
        val id = ownId ?: return; val from = r.header("From") ?: return
        val to = r.header("To") ?: return; val callId = r.callId ?: return
        val fromTag = SipMessage.param(from, "tag") ?: return
        val f = flow ?: return; val via = f.viaHost ?: return
        val leg = Leg(id, callId, fromTag, via, contact(), config.userAgent)
        // The ACK and BYE go to the answer's Contact, or to `config.mcpttPsi` if it has none.
        val remote = r.header("Contact")?.let { SipMessage.uri(it) } ?: config.mcpttPsi
        val inviteCSeq = r.cseq!!.first
        flow?.send(Requests.ack(remote, leg, to, inviteCSeq, Ids.branch()).encode())
        // The ACK reuses the INVITE's CSeq number and the BYE uses the next one; for example,
        // INVITE CSeq 7 gives ACK 7 and BYE 8.
        sendRequest(Requests.bye(remote, leg, to, inviteCSeq + 1, Ids.branch())) { }
        log.log(McxLog.Level.INFO, "late call answer ended")
    }

    /*
     * Handles SIP requests that arrive on a signalling flow, and keeps the state of the client's calls
     * and emergency alerts. onRequest sorts each request by method: it answers OPTIONS, BYE and
     * unknown methods itself and passes INVITE, ACK and MESSAGE to their handlers. An incoming INVITE
     * is checked against the current call, any pending invitation and any INVITE of ours still in
     * flight. If it is accepted, two UDP ports are opened and a 200 OK carrying our SDP offer is sent
     * and stored in invited. The ACK brings the answer, and only then is a Call built, its media
     * started and the state published. Alerts are kept in a bounded list, newest first, that is copied
     * into the state flow, and withdrawing an alert can end the emergency of the current call.
     */
  /**
   * Each branch either returns after handing off to a handler or gives exactly one response, which
   * is sent at the end.
   */
  private fun onRequest(f: Flow, req: SipRequest) {
    // Advertised in the reply to OPTIONS and in the 501 for any other method.
    val allow = Header("Allow", "INVITE, ACK, BYE, OPTIONS, MESSAGE")
    val resp = when (req.method) {
      "OPTIONS" -> responseTo(req, 200, "OK", Ids.tag(), listOf(allow))
      "INVITE" -> return onInvite(f, req)
      "ACK" -> return onAck(req)
      "BYE" -> {
        // Locals let the checks below smart-cast. A BYE is matched against the call, then the
        // pending invitation, then the video call, then the video invitation, and the first match
        // wins.
        val c = call
        val inv = invited
        val vc = video
        val vi = videoInvited
        when {
          c != null && req.callId == c.leg.callId -> {
            endCall("the server ended the call")
            responseTo(req, 200, "OK", c.leg.fromTag)
          }

          inv != null && req.callId == inv.callId -> {
            dropInvited()
            responseTo(req, 200, "OK", inv.leg.fromTag)
          }

          vc != null && vc.leg.callId == req.callId -> {
            // The tag is read before endVideo runs, so the response does not depend on what
            // endVideo leaves in video.
            val fromTag = vc.leg.fromTag
            endVideo("the server ended the video call")
            responseTo(req, 200, "OK", fromTag)
          }

          vi != null && vi.callId == req.callId -> {
            val fromTag = vi.leg.fromTag
            dropVideoInvited()
            responseTo(req, 200, "OK", fromTag)
          }

          else -> responseTo(req, 481, "Call/Transaction Does Not Exist", Ids.tag())
        }
      }

      "MESSAGE" -> onMessage(req)
      else -> responseTo(req, 501, "Not Implemented", Ids.tag(), listOf(allow))
    }
    f.send(resp.encode())
  }

  /** The server invites us into an MCPTT call. A busy device keeps its current call unless
   *  the new one outranks it. */
  private fun onInvite(f: Flow, req: SipRequest) {
    // Each rejection gets a fresh local tag and no body.
    fun reject(f: Flow, req: SipRequest, status: Int, reason: String) =
      f.send(responseTo(req, status, reason, Ids.tag()).encode())

    // A video INVITE (video flag in the MCPTT info, no SDP) is handled as its own dialog.
    val mcptt = McpttInfo.parse(McpttBody.infoOf(req))
    if (mcptt != null && mcptt.video && McpttBody.sdpOf(req) == null) {
      onVideoInvite(f, req, mcptt)
      return
    }
    // A repeated INVITE of the pending invitation: send the same 200 OK again.
    val invited = this.invited
    if (invited != null && invited.callId == req.callId) {
      f.send(invited.ok)
      return
    }
    val mcpttInfo = McpttInfo.parse(McpttBody.infoOf(req))
    val own = ownId
    // A request without a session type cannot be classed as private or group, so it is refused.
    if (mcpttInfo == null || mcpttInfo.sessionType == null) {
      reject(f, req, 400, "No MCPTT info")
      return
    }
    if (!registered || own == null) {
      reject(f, req, 480, "Temporarily Unavailable")
      return
    }
    // Urgency of the incoming call: emergency > imminent peril > normal.
    val inUrgency = when {
      mcpttInfo.emergency -> Urgency.Emergency
      mcpttInfo.imminentPeril -> Urgency.ImminentPeril
      else -> Urgency.Normal
    }
    val cur = call
    // A private call competes with the current call by urgency only.
    val pvt = mcpttInfo.sessionType == "private"
    // While an invitation is unacknowledged or an INVITE of ours awaits its response, decline.
    val inviteInFlight = invited == null && pending.any { it.value.method == "INVITE" }
    val busy = when {
      invited != null || inviteInFlight -> true

      cur == null -> false

      // Private on either side: only a more urgent call takes over.
      pvt || cur.kind == CallKind.Private -> inUrgency <= cur.urgency

      // Group calls: the scan rules decide whether to switch.
      else -> !shouldSwitch(
        Activity(cur.group, cur.urgency),
        Activity(mcpttInfo.requestUri.orEmpty(), inUrgency),
        selectedGroup ?: cur.group,
        scanList,
      )
    }
    if (busy) {
      // Remember the declined group call and its caller, so it is not lost.
      val calledUri = mcpttInfo.requestUri
      // Only a group call for a group other than the current one is passed to remember.
      if (!pvt && calledUri != null && calledUri != cur?.group) {
        remember(calledUri, inUrgency, mcpttInfo.callingUser)
      }
      reject(f, req, 486, "Busy Here")
      return
    }
    // Open the media ports: one for audio and one for floor control; 503 if none are free.
    val audioCh = try {
      openUdp()
    } catch (e: McxException) {
      reject(f, req, 503, "No media ports"); return
    }
    // If the second port cannot be opened, the first is closed before the 503 so that it is not
    // left open.
    val floorCh = try {
      openUdp()
    } catch (e: McxException) {
      audioCh.close(); reject(f, req, 503, "No media ports"); return
    }
    // The incoming call replaces the current one.
    if (cur != null) {
      log.log(McxLog.Level.WARN, "a more important call replaces the current call")
      // A strictly higher urgency is reported as an emergency takeover. An equal or lower one can
      // only get here through the scan rules, so it is reported as another group's call.
      hangUp(cur, if (inUrgency > cur.urgency) "an emergency call took over" else "another group's call took over")
      if (!pvt) {
        remember(cur.group, cur.urgency, cur.caller)
      }
    }
    // Our dialog as callee: our tag as the local tag (we send the OK), the caller as the remote.
    val calledTag = Ids.tag()
    // An INVITE without a Call-ID still gets a dialog, under a freshly made Call-ID.
    val incomingCallId = req.callId ?: Ids.callId()
    val viaHost = f.viaHost
    val contact = contact()
    val leg = Leg(own, incomingCallId, calledTag, viaHost, contact, config.userAgent)
    val localOffer = SdpOffer(
      f.conn.localIp?.takeIf { it.isNotEmpty() && it != "0.0.0.0" } ?: "192.0.2.1",
      audioCh.localPort,
      floorCh.localPort,
      Ids.int32().toLong() and 0x7fffffffL,
      mediaKey = SrtpKey.random(),
      floorKey = SrtpKey.random(),
    )

    // The 200 OK with our SDP; it is sent again for a repeated INVITE until the ACK arrives.
    val okWithSdp = responseTo(req, 200, "OK", calledTag, listOf(
      Header("Contact", "<$contact>"),
      Header("Content-Type", "application/sdp"))
    ).let { SipResponse(200, "OK", it.headers, localOffer.encode().toByteArray(Charsets.UTF_8)).encode() }
    // The stored OK is sent again for a repeated INVITE. The deadline is ten seconds after getNow.
    this.invited = Invited(
      callId = leg.callId,
      leg = leg,
      to = req.header("From") ?: "<${config.mcpttPsi}>",
      target = req.header("Contact")?.let { SipMessage.uri(it) } ?: config.mcpttPsi,
      rtp = audioCh,
      floorCh = floorCh,
      info = mcpttInfo,
      offer = localOffer,
      ok = okWithSdp,
      deadline = getNow() + INVITED_ACK_MS,
    )
    f.send(okWithSdp)
    log.log(McxLog.Level.INFO, "invited to a ${mcpttInfo.sessionType} call by ${Ids.mask(mcpttInfo.callingUser)}, answering")
  }

  /**
   * Completes an invitation that was answered in onInvite. It is the only place that turns
   * invited into call.
   */
  private fun onAck(req: SipRequest) {
    // ACK of a video dialog.
    if (videoInvited?.callId == req.callId) {
      onVideoAck(req)
      return
    }
    // The ACK to our 200 OK carries the answer: only now does the call media start.
    val inv = invited ?: return
    if (req.callId != inv.callId) return
    // invited is cleared before the answer is checked, so a failed answer is not retried by a
    // repeated INVITE.
    invited = null
    val own = ownId ?: return
    val answer: SdpAnswer
    val srtp: CallSrtp
    try {
      // A missing SDP is raised as SdpException, so one catch covers both parsing and SRTP setup.
      answer = Sdp.parseAnswer(McpttBody.sdpOf(req) ?: throw SdpException("no SDP in the ACK"))
      srtp = srtpOf(inv.offer, answer)
    } catch (e: SdpException) {
      log.log(McxLog.Level.WARN, "invitation answer not usable: ${e.message}")
      // Each close is wrapped separately so that one failure does not skip the other. The BYE uses
      // sequence 1 and ignores its response.
      runCatching { inv.rtp.close() }; runCatching { inv.floorCh.close() }
      sendRequest(
        Requests.bye(inv.target, inv.leg, inv.to, cseq = 1, branch = Ids.branch())
      ) {}
      return
    }
    val signalledPrivate = inv.info.sessionType == "private"
    // Kind of the call, from the MCPTT info.
    val kind = when {
      signalledPrivate -> CallKind.Private
      inv.info.broadcast -> CallKind.Broadcast
      inv.info.sessionType == "prearranged" -> CallKind.Prearranged
      else -> CallKind.Chat
    }
    val urgency = when {
      inv.info.emergency -> Urgency.Emergency
      inv.info.imminentPeril -> Urgency.ImminentPeril
      else -> Urgency.Normal
    }
    // For a private call the group field holds the caller's identity.
    val group = if (kind == CallKind.Private) (inv.info.callingUser ?: "private") else (inv.info.requestUri ?: "group")
    // Masked to an unsigned 32-bit value. The same number serves as our floor participant id and
    // as the floor SSRC.
    val ssrc = Ids.int32().toLong() and 0xFFFFFFFFL
    // resolved starts out true only for broadcast calls.
    val c = Call(
      group = group, leg = inv.leg, cseq = 0L, to = inv.to,
      remoteTarget = inv.target, answer = answer, srtp = srtp, rtp = inv.rtp,
      floorCh = inv.floorCh, floor = FloorParticipant(own, ssrc),
      ssrc = ssrc, ack = ByteArray(0), kind = kind, urgency = urgency,
      caller = inv.info.callingUser,
      listenOnly = kind == CallKind.Broadcast,
    )
    this.call = c
    // Established calls clear the group to rejoin, as that field's comment says.
    rejoinGroup = null
    startMedia(c)
    updateCall(c)
    log.log(McxLog.Level.INFO, "in the ${kind.name.lowercase()} call (${urgency.name.lowercase()})")
  }

  /**
   * Closes both ports of a pending invitation, each inside runCatching, so a failed close does not
   * stop the other.
   */
  private fun dropInvited() {
    val inv = invited ?: return
    invited = null
    runCatching { inv.rtp.close() }; runCatching { inv.floorCh.close() }
  }

  /**
   * If this is called without an own identity, it does nothing. For example, with MAX at 20, an
   * earlier alert of ours for this group is dropped, the new one goes to the front, and anything
   * past twenty entries is cut off.
   */
  private fun ownAlert(groupUri: String, raise: Boolean) {
    val own = ownId ?: return
    // One alert per group and sender, newest first, at most MAX.
    alerts =
      (
        listOf(EmergencyAlert(groupUri, own, getNow(), raise)) +
          alerts.filterNot { it.groupUri == groupUri && it.from == own }
      ).take(MAX_ALERTS)
    // The state receives the same list object that was just built.
    _state.update { it.copy(alerts = alerts) }
    // A withdrawn alert may end the emergency of the current call.
    if (!raise) calmIfOver(groupUri)
  }

  /**
   * Drops the current call to Normal urgency when it is in this group, is above Normal, and no
   * active alert is left for the group.
   */
  private fun calmIfOver(groupUri: String) {
    val c = call ?: return
    if (c.group != groupUri || c.urgency == Urgency.Normal) return
    if (alerts.any { it.groupUri == groupUri && it.active }) return
    c.urgency = Urgency.Normal
    updateCall(c)
    log.log(McxLog.Level.INFO, "the emergency ended: the call is a normal call again")
  }

  /** Removes the alert of one sender in a group. */
  fun dismissAlert(groupUri: String, from: String) {
    // trySend never suspends, so this can be called from outside the loop. The change itself runs
    // when the loop takes it from inbox.
    inbox.trySend {
      alerts = alerts.filterNot { it.groupUri == groupUri && it.from == from }
      _state.update { it.copy(alerts = alerts) }
    }
  }

    /*
     * Handles incoming SIP MESSAGE requests and drives the video leg of a group call. A MESSAGE with
     * an MCData info part goes to the data handler; any other MESSAGE is parsed as an MCPTT emergency
     * alert, kept in a short deduplicated list and mirrored into the state flow. Video join, start and
     * leave run one at a time under a mutex. Work that reads or changes the video leg is queued as
     * lambdas, and leaving waits on a deferred that the BYE's result completes.
     */
    // --- Incoming MESSAGE handling ---------------------------------------------------------
    /** A MESSAGE arrived: try the MCData parts first, fall back to the MCPTT Emergency-Alert body. */
    private fun onMessage(req: SipRequest): SipResponse {
        val parts = McDataBody.parts(req.header("Content-Type"), req.body)
        // The presence of this part alone decides the MCData path; the rest of the body is left to
        // onData.
        if (parts.containsKey(McDataBody.INFO_TYPE)) {
            val status = onData(parts)
            // Any status other than 200 or 415, such as 500, is answered with "Bad Request".
            val reason = when (status) {
                200 -> "OK"; 415 -> "Unsupported Media Type"; else -> "Bad Request"
            }
            return responseTo(req, status, reason, Ids.tag())
        }
        // Not MCData: handle an MCPTT emergency alert
        val info = McpttInfo.parse(McpttBody.infoOf(req))
        // A body missing any of these fields is refused with 415 instead of creating a partial
        // alert.
        if (info == null || info.alert == null || info.requestUri == null || info.callingUser == null) {
            return responseTo(req, 415, "Unsupported Media Type", Ids.tag())
        }
        val alert = EmergencyAlert(info.requestUri, info.callingUser, now, info.alert)
        // An earlier entry from the same sender for the same group is replaced by the new one at
        // the front. The list is then cut to the 20 newest entries.
        alerts = (listOf(alert) + alerts.filterNot { it.groupUri == alert.groupUri && it.from == alert.from })
            .take(MAX_ALERTS)
        _state.update { it.copy(alerts = alerts) }
        // A cancellation also calls calmIfOver for that group.
        if (!info.alert) calmIfOver(alert.groupUri)
        log.log(McxLog.Level.WARN, "emergency alert ${if (info.alert) "raised" else "cancelled"} by ${Ids.mask(info.callingUser)}")
        return responseTo(req, 200, "OK", Ids.tag())
    }

    /** Joins the group's video call with the "chat" session type. */
    suspend fun joinVideo(groupUri: String) = videoOps.withLock {
        // The URI is checked while the lock is held, so a bad URI fails before any join work
        // starts.
        checkUri(groupUri); joinVideoCall(groupUri, "chat")
    }

    /** Starts a video call with the "prearranged" session type. */
    suspend fun startVideoCall(groupUri: String) = videoOps.withLock {
        checkUri(groupUri); joinVideoCall(groupUri, "prearranged")
    }

    /**
     * Requests that video transmission be turned on or off; the change is applied on the inbox,
     * or posted from a coroutine if the inbox refuses it while the client is still open.
     */
    fun transmitVideo(on: Boolean) {
        videoWanted.set(on)
        // The flag is set before queueing, so whichever syncVideo runs sees the latest request.
        // The coroutine fallback is used only while the client is open.
        if (!inbox.trySend { syncVideo() }.isSuccess && !closed.get()) cs.launch { postFromIo { syncVideo() } }
    }

    /** Leaves the video call; the BYE's result is awaited for at most 12 s. McxException is ignored. */
    suspend fun leaveVideo(): Unit = videoOps.withLock {
        // Completed when the BYE gets its result, or at once when there is no video call.
        val done = CompletableDeferred<Unit>()
        try {
            post {
                val c = video
                // With no video call, the deferred is completed at once so the await below returns
                // immediately.
                if (c == null) done.complete(Unit)
                else {
                    // Stop local media first, then send the BYE.
                    endVideo(null)
                    // The BYE takes the next CSeq of the dialog.
                    val cseq = ++c.cseq
                    sendRequest(Requests.bye(c.remoteTarget, c.leg, c.to, cseq, Ids.branch())) { done.complete(Unit) }
                }
            }
            // On timeout this yields null, which is ignored, so leaveVideo returns after at most
            // 12 s either way.
            withTimeoutOrNull(12_000) { done.await() }
        } catch (e: McxException) {
        }
    }

    /*
     * Runs MCVideo group calls over SIP: an outgoing call is sent as an INVITE carrying an SDP offer
     * and becomes active on a 2xx answer, and an incoming INVITE is answered with a 200 OK carrying
     * this side's offer, then becomes active once the ACK brings the answer. Both paths give a
     * VideoCall to beginVideo, which records it in `video` and publishes its state. Floor actions then
     * flow through applyVideo and are published through updateVideo. `video` and `videoInvited` each
     * hold at most one entry, and both act as busy markers.
     */
    /**
     * Two UDP channels are opened, one for RTP and one for floor control; if the second open
     * fails, the first is closed before rethrowing.
     */
    private suspend fun joinVideoCall(groupUri: String, sessionType: String)
    {
        if (videoOut == null && videoIn == null) throw McxException(0, "this client has no video")
        val rtp = openUdp()
        val ctl = try { openUdp() }
        catch (e: McxException)
        {
            rtp.close(); throw e
        }
        val d = CompletableDeferred<Unit>()
        // The block completes d; if posting fails or d fails, both channels are closed here, and
        // on success they belong to the VideoCall.
        try { post { inviteVideo(groupUri, sessionType, rtp, ctl, d) } }
        catch (e: McxException) { rtp.close(); ctl.close(); throw e }
        try { await(d, "INVITE") } catch (e: McxException) { rtp.close(); ctl.close(); throw e }
    }
    /**
     * Every exit completes d exactly once, so the awaiting caller never stays suspended.
     */
    internal fun inviteVideo(groupUri: String, sessionType: String, rtp: UdpChannel, ctl: UdpChannel, d: CompletableDeferred<Unit>)
    {
        val f = flow
        val token = token
        val ownId = ownId
        if (f == null || token == null || ownId == null || !registered)
        {
            d.completeExceptionally(McxException(503, "not registered")); return
        }
        if (video != null)
        {
            d.completeExceptionally(McxException(0, "already in a video call"))
            return
        }
        val leg = Leg(ownUri = ownId, callId = Ids.callId(), fromTag = Ids.tag(),
            viaHost = f.viaHost, contact = contact(), userAgent = config.userAgent)
        // An empty or wildcard local IP cannot be put in SDP, so a fixed fallback address is used.
        val ip = f.conn.localIp?.takeIf(String::isNotEmpty)?.takeIf { it != "0.0.0.0" } ?: "192.0.2.1"
        // Masking with 0x7FFF_FFFF keeps only the low 31 bits, e.g. 0xFFFFFFFF becomes 0x7FFFFFFF,
        // so the SSRC is never negative.
        val offer = SdpOffer(ip, rtp.localPort, ctl.localPort, sessionId = Ids.int32().toLong() and 0x7FFF_FFFFL,
            mediaKey = SrtpKey.random(), floorKey = SrtpKey.random(), video = true)
        // INVITE uses CSeq 1, so a BYE on this dialog must use 2.
        val cseq = 1L
        val branch = Ids.branch()
        val body = McpttBody.info(sessionType, groupUri, ownId, video = true)
        sendRequest(Requests.inviteWith(config.mcvideoPsi, leg, cseq, branch, token, offer.encode(), body)) { r ->
            val e = r.exceptionOrNull()
            if (e != null) { d.completeExceptionally(e as? McxException ?: McxException(503, "INVITE failed")); return@sendRequest }
            val resp = r.getOrThrow()
            val to = resp.header("To") ?: "<${config.mcvideoPsi}>"
            when (resp.code)
            {
                in 200..299 ->
                {
                    val target = resp.header("Contact")?.let { SipMessage.uri(it) } ?: config.mcvideoPsi
                    // An ACK for a 2xx is a new transaction: it goes to the answer's Contact with
                    // a fresh branch.
                    flow?.send(Requests.ack(target, leg, to, cseq, Ids.branch()).encode())
                    val ans: SdpAnswer
                    val srtp: CallSrtp
                    try
                    {
                        val sdp = McpttBody.sdpOf(resp) ?: throw SdpException("no SDP in the answer")
                        ans = Sdp.parseAnswer(sdp)
                        if (!ans.video) throw SdpException("the answer has no video")
                        srtp = srtpOf(offer, ans)
                    }
                    catch (e: SdpException)
                    {
                        // The dialog already exists once the ACK is sent, so an unusable answer is
                        // ended with a BYE at CSeq 2, not just dropped.
                        sendRequest(Requests.bye(target, leg, to, 2L, Ids.branch())) { }
                        d.completeExceptionally(McxException(488, "INVITE: answer not usable: ${e.message}"))
                        return@sendRequest
                    }
                    // Unlike the offer SSRC, this keeps all 32 bits, giving a range of 0 to
                    // 0xFFFFFFFF.
                    val callSsrc = Ids.int32().toLong() and 0xFFFFFFFFL
                    val kind = if (sessionType == "prearranged") CallKind.Prearranged else CallKind.Chat
                    val c = VideoCall(
                        groupUri, leg, 1L, to, target, ans,
                        srtp, rtp, ctl,
                        FloorParticipant(ownId, callSsrc), callSsrc, kind, null,
                    )
                    // outside chat, the session starts with an implicit floor request
                    if (kind != CallKind.Chat) c.floor.startedWithImplicitRequest(videoWanted.get())
                    beginVideo(c)
                    d.complete(Unit)
                }
                else ->
                {
                    // An ACK for a non-2xx reuses the INVITE's branch and target, as it belongs to
                    // the same transaction.
                    flow?.send(Requests.ack(config.mcvideoPsi, leg, to, cseq, branch).encode())
                    d.completeExceptionally(statusError(resp, "INVITE"))
                }
            }
        }
    }
    /**
     * Checks run in order: registration (480), video capability (488), busy (486), then media
     * ports (503); each reject answers with a new To tag.
     */
    private fun onVideoInvite(f: Flow, req: SipRequest, info: McpttInfo)
    {
        fun reject(flow: Flow, request: SipRequest, code: Int, reason: String) {
            flow.send(responseTo(request, code, reason, Ids.tag()).encode())
        }
        val ownId = ownId
        if (ownId == null || !registered)
        {
            reject(f, req, 480, "Not registered"); return
        }
        if (videoOut == null && videoIn == null)
        {
            reject(f, req, 488, "No video on this client"); return
        }
        // busy: a video call or video invitation is already in progress
        if (video != null || videoInvited != null)
        {
            reject(f, req, 486, "Busy Here"); return
        }
        val rtp = try { openUdp() } catch (e: McxException) { reject(f, req, 503, "No media ports"); return }
        val ctl = try { openUdp() }
        catch (e: McxException)
        {
            rtp.close(); reject(f, req, 503, "No media ports"); return
        }
        val tag = Ids.tag()
        // Keeping the caller's Call-ID makes the later ACK and BYE match this dialog.
        val callId = req.callId ?: Ids.callId()
        val leg = Leg(ownId, callId, tag, f.viaHost, contact(), config.userAgent)
        val ip = f.conn.localIp?.takeIf(String::isNotEmpty)?.takeIf { it != "0.0.0.0" } ?: "192.0.2.1"
        val offer = SdpOffer(ip, rtp.localPort, ctl.localPort, sessionId = Ids.int32().toLong() and 0x7FFF_FFFFL, mediaKey = SrtpKey.random(), floorKey = SrtpKey.random(), video = true)
        val contactHdr = "<${contact()}>"
        // The 200 OK carries this side's SDP offer; the answer arrives in the ACK and is handled
        // by onVideoAck.
        val ok = SipResponse(200, "OK",
            responseTo(req, 200, "OK", tag, listOf(Header("Contact", contactHdr), Header("Content-Type", "application/sdp"))).headers,
            offer.encode().toByteArray(Charsets.UTF_8))
        val okBytes = ok.encode()
        // The caller's From becomes this leg's remote party, and the caller's Contact becomes the
        // target. The invitation expires 10 000 ms after now.
        videoInvited = VideoInvited(leg.callId, leg, req.header("From") ?: "<${config.mcvideoPsi}>",
            req.header("Contact")?.let { SipMessage.uri(it) } ?: config.mcvideoPsi, rtp, ctl, info, offer, okBytes, now + INVITED_ACK_MS)
        f.send(okBytes)
        log.log(McxLog.Level.INFO, "invited to a video call by ${Ids.mask(info.callingUser)}, answering")
    }
    private fun onVideoAck(req: SipRequest)
    {
        // videoInvited is cleared before any check, so a repeated ACK finds null and returns at
        // once.
        val inv = videoInvited ?: return
        videoInvited = null
        val ownId = ownId ?: return
        val ans: SdpAnswer
        val srtp: CallSrtp
        try
        {
            val sdp = McpttBody.sdpOf(req) ?: throw SdpException("no SDP in the ACK")
            ans = Sdp.parseAnswer(sdp)
            if (!ans.video) throw SdpException("the answer has no video")
            srtp = srtpOf(inv.offer, ans)
        }
        catch (e: SdpException)
        {
            log.log(McxLog.Level.WARN, "video invitation answer not usable: ${e.message}")
            runCatching { inv.rtp.close() }
            runCatching { inv.ctl.close() }
            // The local side has sent nothing on this dialog yet, so its BYE uses CSeq 1, and the
            // call is stored with seq 0.
            sendRequest(Requests.bye(inv.target, inv.leg, inv.to, 1L, Ids.branch())) { }
            return
        }
        val callSsrc = Ids.int32().toLong() and 0xFFFFFFFFL
        val kind = if (inv.info.sessionType == "prearranged") CallKind.Prearranged else CallKind.Chat
        val c = VideoCall(
            group = inv.info.requestUri ?: "group",
            leg = inv.leg, cseq = 0L, to = inv.to, remoteTarget = inv.target,
            answer = ans, srtp = srtp, rtp = inv.rtp, ctl = inv.ctl,
            floor = FloorParticipant(ownId, callSsrc), ssrc = callSsrc,
            kind = kind, caller = inv.info.callingUser,
        )
        beginVideo(c)
    }
    private fun dropVideoInvited()
    {
        // Each close is wrapped on its own, so a failure closing one channel does not skip the
        // other.
        val inv = videoInvited ?: return
        videoInvited = null
        runCatching { inv.rtp.close() }
        runCatching { inv.ctl.close() }
    }
    private fun beginVideo(v: VideoCall)
    {
        // Must be assigned before updateVideo, which publishes only when v is the current call.
        video = v
        startVideoMedia(v)
        updateVideo(v)
        log.log(
            McxLog.Level.INFO,
            "video call up (video ${v.answer.ip}:${v.answer.rtpPort}, control ${v.answer.floorPort})",
        )
    }
    private fun syncVideo()
    {
        val v = video ?: return
        // Feeds the current push-to-talk wish and time into the floor machine, then carries out
        // its actions.
        applyVideo(v, v.floor.ptt(videoWanted.get(), now))
    }
    internal fun applyVideo(v: VideoCall, actions: List<FloorAction>)
    {
        for (a in actions) when (a)
        {
            is FloorAction.Send -> v.floorOut.trySend(a.message.copy(video = true).marshal())
            is FloorAction.StartTalking -> v.sending.value = Burst(++burstId, a.ssrc ?: v.ssrc)
            FloorAction.StopTalking -> v.sending.value = null
            is FloorAction.Notice -> _state.update { it.copy(notice = a.text, noticeAt = now) }
        }
        updateVideo(v)
    }
    private fun updateVideo(v: VideoCall) // publishes the video state
    {
        // A call that has been replaced or ended no longer matches `video` by identity, so its
        // updates are ignored.
        if (video !== v) return
        _state.update { it.copy(video = VideoState(v.group, v.floor.state, v.floor.talker, v.kind, v.caller)) }
    }
    // burst being sent: its id and the SSRC used
    internal class Burst(val id: Int, val ssrc: Long)

    /*
     * Keeps the client's messaging and video-call state, and runs the media work for one video call at
     * a time. Changes to shared state are queued as lambdas on inbox, so markRead and fileDownloaded
     * only take effect when that queue is drained. startVideoMedia launches the call's coroutines on
     * the IO dispatcher and records them in the call's jobs, and endVideo cancels them and closes
     * the sockets. sendText and sendFile check their input, then hand sendData a builder that turns a
     * conversation, an id and a time into the Signalling header.
     */
    /**
     * video is cleared first, so work posted earlier that checks video === v does nothing once the
     * call has ended. A null reason keeps the earlier lastError rather than clearing it.
     */
    private fun endVideo(reason: String?) {
        val v = video ?: return
        video = null
        v.floor.reset()
        v.sending.value = null
        v.floorOut.close()
        for (job in v.jobs) {
            job.cancel()
        }
        runCatching { v.rtp.close() }
        runCatching { v.ctl.close() }
        _state.update { it.copy(lastError = reason ?: it.lastError, video = null) }
        log.log(McxLog.Level.INFO, "left the video call" + (reason?.let { " ($it)" } ?: ""))
    }

    private fun startVideoMedia(v: VideoCall) {
        val answer = v.answer
        // RTCP runs on the port after the RTP one
        val rtcpPort = answer.rtpPort + 1
        runCatching { v.ctl.connect(answer.ip, answer.floorPort) }
        // floor control messages out to the peer, SRTCP-protected
        v.jobs.add(cs.launch(io) { sendFloor(v, answer) })
        // floor control messages in from the peer
        v.jobs.add(cs.launch(io) { receiveFloor(this@McxClient, v) })
        // video and keyframe requests in; PLIs out to the peer's RTCP port
        v.jobs.add(cs.launch(io) { receiveVideoRtp(v, answer, rtcpPort) })
        // send video while we hold a burst (collectLatest: a new burst cancels the running one)
        v.jobs.add(cs.launch(io) { sendVideoBursts(v) })
        // The first keepalive goes out at once, which also sets the first natAt deadline; runTimers
        // renews it when natAt falls due.
        videoKeepalive(v)
    }

    internal suspend fun transmit(v: VideoCall, b: Burst) {
        val source = videoIn ?: return
        val answer = v.answer
        // A packetizer is reused for every burst with the same SSRC, so later bursts carry on from
        // the state it already holds.
        val packetizer = v.senders.getOrPut(b.ssrc) {
            H264Packetizer(b.ssrc, Ids.uint16(), answer.payloadType)
        }
        try {
            source.start()
            source.requestKeyframe()
        } catch (e: Exception) {
            log.log(McxLog.Level.WARN, "camera unavailable: " + e.javaClass.simpleName)
            postFromIo {
                if (video === v) {
                    videoWanted.set(false)
                    syncVideo()
                    _state.update { it.copy(lastError = "camera unavailable") }
                }
            }
            return
        }
        try {
            while (true) {
                var frame: VideoFrame?
                do {
                    coroutineContext.ensureActive()
                    // Each read waits up to 200 ms, so a burst that is replaced or cleared stops
                    // within about that long, even while no frames arrive.
                    if (v.sending.value !== b) return
                    frame = source.read(200L)
                } while (frame == null)
                if (v.sending.value !== b) return
                for (packet in packetizer.packetize(frame)) {
                    // room for the SRTP auth tag
                    val buf = packet.copyOf(packet.size + SrtpContext.RTP_OVERHEAD)
                    // Only packets that come back with a positive length are sent.
                    val len = v.srtp.mediaTx.protectRtp(buf, packet.size)
                    if (len > 0) {
                        v.rtp.send(buf, len, answer.ip, answer.rtpPort)
                    }
                }
                videoSent.incrementAndGet()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that collectLatest and endVideo can stop this coroutine,
            // and it is not swallowed as an ordinary failure.
            throw e
        } catch (e: Exception) {
            // a failed read or send ends this burst
        } finally {
            // Runs on every exit once start has succeeded, whether the burst ended, failed or was
            // cancelled.
            runCatching { source.stop() }
        }
    }

    private fun videoKeepalive(v: VideoCall) {
        val report = rtcpEmptyReceiverReport(v.ssrc)
        // The same report goes to the floor port through floorOut and to the RTCP port, which is
        // rtpPort + 1.
        v.floorOut.trySend(report)
        val answer = v.answer
        cs.launch(io) { videoKeepalive(report, v, answer) }
        v.natAt = now + NAT_KEEPALIVE_MS
    }

    suspend fun sendText(to: String, group: Boolean, text: String): DataMessage {
        checkUri(to)
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The limit is on UTF-8 octets, not characters. For example, 3000 three-byte characters
        // make 9000 octets and are rejected.
        if (bytes.isEmpty() || bytes.size > MAX_SDS_BYTES) {
            throw McxException(413, "a short message holds 1 to 8192 octets")
        }
        // markRead sends a read notice only when bit 2 is set, so only 3 asks for one.
        // fileDownloaded sends its notice only for 1.
        val disposition = if (group) Disposition.WANT_DELIVERY else Disposition.WANT_DELIVERY_AND_READ
        return sendData(to, group, text, null, DataPayload.text(text).encode()) { conv, id, time ->
            Signalling(MsgType.SDS_SIGNALLING, time / 1000, conv, id, disposition = disposition, sender = ownId)
        }
    }

    suspend fun sendFile(to: String, group: Boolean, file: DataFile, sha256: String? = null): DataMessage {
        checkUri(to)
        // A failed check throws IllegalArgumentException before anything is sent.
        require(file.url.startsWith("https://") && file.url.length <= 512) { "a file URL of the content server" }
        val meta = FileMeta(file.name, file.type, file.size, sha256).encode()
        return sendData(to, group, null, file, null) { conv, id, time ->
            Signalling(MsgType.FD_SIGNALLING, time / 1000, conv, id, disposition = Disposition.WANT_DOWNLOAD_COMPLETE, fileUrl = file.url, metadata = meta, sender = ownId)
        }
    }

    fun markRead(id: String) {
        inbox.trySend {
            // Unknown ids, outgoing messages and messages no longer in the Received status are
            // ignored.
            val message = messages.firstOrNull {
                it.id == id && !it.outgoing && it.status == DataStatus.Received
            } ?: return@trySend
            setStatus(id, DataStatus.Seen, true)
            // the sender asked for a read notice
            if (message.file == null && (message.disposition and Disposition.WANT_READ) != 0) {
                sendNotice(message.from, MsgId(message.conversation), MsgId(message.id), MsgType.SDS_NOTIFICATION, Disposition.READ)
            }
        }
    }

    fun fileDownloaded(id: String) {
        inbox.trySend {
            val message = messages.firstOrNull {
                it.id == id && !it.outgoing && it.file != null
            } ?: return@trySend
            // A repeated call for a message that is already Downloaded sends no second notice.
            if (message.status == DataStatus.Downloaded) return@trySend
            setStatus(id, DataStatus.Downloaded, true)
            if (message.disposition == Disposition.WANT_DOWNLOAD_COMPLETE) {
                sendNotice(message.from, MsgId(message.conversation), MsgId(message.id), MsgType.FD_NOTIFICATION, Disposition.DOWNLOAD_COMPLETED)
            }
        }
    }

    /*
     * Runs MCData messaging for an MCX client, with state-changing jobs queued to a worker through the
     * inbox. An outgoing message is posted as a job that stores it as Sending, builds a multipart SIP
     * MESSAGE and moves it to Sent or Failed from the request callback, while the caller waits up to
     * twelve seconds. Incoming bodies are routed by signalling type either into new stored messages or
     * into status updates on earlier outgoing ones. Every change to the message list is republished
     * through the state flow, and ranked statuses keep late reports from moving an outgoing message
     * backwards.
     */
    /**
     * Restores the local message history (at most the last 500 messages).
     */
    fun restoreMessages(list: List<DataMessage>) {
        inbox.trySend {
            messages = list.takeLast(MAX_MESSAGES).map {
                // Messages still marked Sending are shown as Failed.
                if (it.status == DataStatus.Sending) it.copy(status = DataStatus.Failed) else it
            }
            for (m in messages) {
                // Later messages overwrite earlier ones, so each thread maps to its newest
                // conversation; e.g. peer A with conversations c1 then c2 ends with c2.
                conversations[m.thread] = MsgId(m.conversation)
            }
            _state.update { it.copy(messages = this@McxClient.messages) }
        }
    }

    // ── data (MCData) ───────────────────────────────────────────────────────

    private suspend fun sendData(
        to: String, group: Boolean, text: String?, file: DataFile?,
        payload: ByteArray?, signalling: (MsgId, MsgId, Long) -> Signalling,
    ): DataMessage {
        // Drawn before posting so the timeout handler can still mark this message Failed.
        val id = MsgId.random()
        val done = CompletableDeferred<DataMessage>()
        post(SendPayloadStep(this, done, to, id, group, text, file, signalling, payload))
        return try {
            // With no result within 12000 ms, the message is forced to Failed and the caller gets
            // 408; a later 2xx still lifts it to Sent, because Sent outranks Failed without force.
            withTimeout(12000L) { done.await() }
        } catch (e: TimeoutCancellationException) {
            postQuietly { setStatus(id.hex, DataStatus.Failed, force = true) }
            throw McxException(408, "message: no answer")
        }
    }

    /** The actor side of [sendData]: stores the message as Sending and sends the MESSAGE. */
    internal fun sendPayload(
        done: CompletableDeferred<DataMessage>, to: String, id: MsgId, group: Boolean, text: String?,
        file: DataFile?, signalling: (MsgId, MsgId, Long) -> Signalling, payload: ByteArray?,
    ) {
        val f = flow
        val t = token
        val me = ownId
        // Fails with 503 before anything is stored, so no Sending entry is left behind.
        if (f == null || t == null || me == null || !registered) {
            done.completeExceptionally(McxException(503, "not registered"))
            return
        }
        val conversation = conversations.getOrPut(to) { MsgId.random() }
        val now = this.now
        val dm = DataMessage(
            id.hex, conversation.hex, to, group, me, true, text, file, now, DataStatus.Sending,
        )
        // Stored as Sending before the request goes out, so the list shows it while waiting.
        addMessage(dm)

        // E.g. a file to a group gives group-fd, and plain text to one peer gives
        // one-to-one-sds.
        val type = when {
            file != null && group -> McDataInfo.GROUP_FD
            file != null -> McDataInfo.ONE_TO_ONE_FD
            group -> McDataInfo.GROUP_SDS
            else -> McDataInfo.ONE_TO_ONE_SDS
        }
        val parts = ArrayList<Pair<String, ByteArray>>(4)
        parts += McDataBody.INFO_TYPE to
            McDataInfo(type, if (group) to else null)
                .encode().toByteArray()
        // Only one-to-one messages name the recipient in a resource list; a group message
        // carries the group in the info part.
        if (!group) parts += McDataBody.RESOURCE_LISTS_TYPE to
            McDataInfo.resourceList(to).toByteArray()
        parts += McDataBody.SIGNALLING_TYPE to signalling(conversation, id, now).encode()
        payload?.let { parts += McDataBody.PAYLOAD_TYPE to it }
        val (ct, body) = McDataBody.build(parts)

        // Each message goes out of dialog with its own call id, tag and CSeq 1.
        val leg = Leg(me, Ids.callId(), Ids.tag(), f.viaHost, contact(), config.userAgent)
        sendRequest(
            Requests.dataMessage(
                config.mcdataPsi, leg, 1, Ids.branch(), t, ct, body,
            ),
        ) { r ->
            r.fold(
                onSuccess = { resp ->
                    if (resp.code in 200..299) {
                        // Not forced: if a delivery notice already set Delivered (rank 4),
                        // this Sent (rank 2) leaves it unchanged.
                        setStatus(id.hex, DataStatus.Sent)
                        done.complete(dm.copy(status = DataStatus.Sent))
                    } else {
                        // Forced, so Failed replaces any status, even a higher-ranked one.
                        setStatus(id.hex, DataStatus.Failed, force = true)
                        if (resp.code == 403 && resp.reason.contains("MCData")) {
                            _state.update { it.copy(lastError = "this sign-in is not for messages: sign in again") }
                        }
                        done.completeExceptionally(statusError(resp, "message"))
                    }
                },
                onFailure = { e ->
                    setStatus(id.hex, DataStatus.Failed, force = true)
                    done.completeExceptionally(e as? McxException ?: McxException(503, "MESSAGE failed"))
                },
            )
        }.also {
            log.log(
                McxLog.Level.INFO,
                "${if (file != null) "file" else "short"} message to ${if (group) "the group" else Ids.mask(to)}",
            )
        }
    }

    /**
     * Returns a status code for the incoming request: 400 for an unreadable info part, no calling
     * user or no signalling part, and 415 for an unknown type. Otherwise it returns the code from
     * received or notified.
     */
    private fun onData(parts: Map<String, ByteArray>): Int {
        val info = McDataInfo.parse(parts[McDataBody.INFO_TYPE]?.toString(Charsets.UTF_8))
            ?: return 400
        val from = info.callingUser ?: return 400
        val raw = parts[McDataBody.SIGNALLING_TYPE] ?: return 400
        return try {
            // Types 1 and 2 carry content and 5 and 6 are notifications; only a McDataException
            // from parsing becomes 400 here.
            when (peekType(raw)) {
                MsgType.SDS_SIGNALLING, MsgType.FD_SIGNALLING -> received(info, from, Signalling.parse(raw), parts[McDataBody.PAYLOAD_TYPE])
                MsgType.SDS_NOTIFICATION, MsgType.FD_NOTIFICATION -> notified(Notification.parse(raw))
                else -> 415
            }
        } catch (e: McDataException) {
            log.log(McxLog.Level.WARN, "MCData message not read: ${e.message}")
            400
        }
    }

    private fun received(info: McDataInfo, from: String, sig: Signalling, payload: ByteArray?): Int {
        // Signalling with an app id is acknowledged but not stored.
        if (sig.appId != null) return 200
        val thread = if (info.isGroup()) info.callingGroup ?: return 400 else from
        // A repeated id from the same sender is acknowledged again without storing a second copy.
        if (messages.any { it.id == sig.message.hex && it.from == from }) return 200 // already stored
        val body: String?
        val file: DataFile?
        if (sig.type == MsgType.SDS_SIGNALLING) {
            // Type 1 needs a payload; with no text, three items read as "[3 data item(s)]".
            val p = payload?.let { DataPayload.parse(it) } ?: return 400
            body = p.text ?: "[${p.payloads.size} data item(s)]"
            file = null
        } else {
            // only https file urls are accepted
            val url = sig.fileUrl?.takeIf { it.startsWith("https://") } ?: return 400
            val fm = FileMeta.parse(sig.metadata)
            body = null
            // Missing metadata leaves type and size null and names the file "file".
            file = DataFile(url, fm?.name ?: "file", fm?.type, fm?.size)
        }
        conversations[thread] = sig.conversation
        val disposition = sig.disposition
        addMessage(
            DataMessage(
                sig.message.hex, sig.conversation.hex, thread, info.isGroup(),
                from, false, body, file,
                now, DataStatus.Received,
                disposition,
            ),
        )
        log.log(McxLog.Level.INFO, "${if (file == null) "short" else "file"} message from ${Ids.mask(from)}")
        // the sender asked for a disposition notification, so send one.
        if (sig.type == MsgType.SDS_SIGNALLING && (sig.disposition and Disposition.WANT_DELIVERY) != 0) {
            // Answered with notification type 5 and disposition 2, which notified() maps to
            // Delivered; file messages get no notice here.
            sendNotice(from, sig.conversation, sig.message, MsgType.SDS_NOTIFICATION, Disposition.DELIVERED)
        }
        return 200
    }

    private fun notified(n: Notification): Int {
        // Only an outgoing message with the same id is updated; any other notice is acknowledged
        // and dropped.
        val mine = messages.firstOrNull { it.id == n.message.hex && it.outgoing } ?: return 200
        // For type 5, disposition 2 is Delivered, 3 or 4 is Read and anything else is Undelivered.
        // For other types, 2 is Undelivered, 3 is Downloaded and the rest are ignored.
        val s = if (n.type == MsgType.SDS_NOTIFICATION) when (n.disposition) {
            Disposition.DELIVERED -> DataStatus.Delivered
            Disposition.READ, Disposition.DELIVERED_AND_READ -> DataStatus.Read
            else -> DataStatus.Undelivered
        } else when (n.disposition) {
            Disposition.DOWNLOAD_REJECTED -> DataStatus.Undelivered
            Disposition.DOWNLOAD_COMPLETED -> DataStatus.Downloaded
            else -> return 200
        }
        // Not forced, so a late Delivered (4) after Read (6) is ignored.
        setStatus(mine.id, s)
        return 200
    }

    private fun sendNotice(to: String, conv: MsgId, id: MsgId, type: Int, disposition: Int) {
        // Returns without sending until the session is set up, and the reply's result is never
        // examined.
        val f = flow ?: return
        val t = token ?: return
        val me = ownId ?: return
        val sig = Notification(type, disposition, now / 1000, conv, id, me)
        // Always one-to-one, since the notice goes back to the single sender even for a group
        // message.
        val infoType = if (type == MsgType.FD_NOTIFICATION) McDataInfo.ONE_TO_ONE_FD else McDataInfo.ONE_TO_ONE_SDS
        val (ct, body) = McDataBody.build(
            listOf(
                McDataBody.INFO_TYPE to McDataInfo(infoType, null).encode().toByteArray(),
                McDataBody.RESOURCE_LISTS_TYPE to McDataInfo.resourceList(to).toByteArray(),
                McDataBody.SIGNALLING_TYPE to sig.encode(),
            ),
        )
        val leg = Leg(me, Ids.callId(), Ids.tag(), f.viaHost, contact(), config.userAgent)
        sendRequest(Requests.dataMessage(config.mcdataPsi, leg, 1, Ids.branch(), t, ct, body)) { }
    }

    // ── state plumbing (worker thread) ──────────────────────────────────────

    private fun addMessage(m: DataMessage) {
        // Appending a 501st message drops the oldest.
        messages = (messages + m).takeLast(MAX_MESSAGES)
        _state.update { it.copy(messages = this@McxClient.messages) }
    }

    private fun setStatus(id: String, s: DataStatus, force: Boolean = false) {
        var changed = false
        messages = messages.map { m ->
            if (m.id == id && m.status != s && (force || !m.outgoing || rank(s) > rank(m.status))) {
                changed = true
                m.copy(status = s)
            } else {
                m
            }
        }
        // The state is republished only when some message changed.
        if (changed) _state.update { it.copy(messages = this@McxClient.messages) }
    }

    /**
     * Sending, Received and Seen share 0, so any ranked status can replace them; Failed sits below
     * Sent.
     */
    private fun rank(s: DataStatus) = when (s) {
        DataStatus.Sending -> 0
        DataStatus.Received -> 0
        DataStatus.Failed -> 1
        DataStatus.Sent -> 2
        DataStatus.Undelivered -> 3
        DataStatus.Delivered -> 4
        DataStatus.Downloaded -> 5
        DataStatus.Read -> 6
        DataStatus.Seen -> 0
    }

    private fun hangUp(c: Call, reason: String?) {
        // Local call state ends before the BYE is sent; the BYE takes the next CSeq in the dialog
        // and its response is ignored.
        endCall(reason)
        c.cseq++
        sendRequest(Requests.bye(c.remoteTarget, c.leg, c.to, c.cseq, Ids.branch())) {}
    }

    private fun contact(): String {
        // Uses a placeholder host when there is no flow yet.
        val via = flow?.viaHost ?: "unknown.invalid"
        return "sip:$contactUser@$via;transport=tls;ob"
    }

    /** Leg for registration requests. */
    private fun regLeg(): Leg = Leg(ownId!!, regCallId, regTag, flow!!.viaHost, contact(), config.userAgent)

    /*
     * Keeps one SIP registration and at most one group call. It runs REGISTER and INVITE/ACK/BYE
     * exchanges through sendRequest callbacks and publishes the outcome into a state flow.
     * sendRegister sets the registration timing fields, and its first success after being unregistered
     * triggers affiliation publishing and a rejoin. invite builds an SDP offer and, on a usable 2xx
     * answer, installs the Call and starts media and floor handling. endCall tears that call down.
     * onFloor feeds received floor messages to the call's floor participant, and apply turns the
     * resulting actions into sends, talk bursts and notices; each of these steps ignores a call that
     * is no longer the current one.
     */
    /**
     * An expires of 0 unregisters. Without a flow, token and own id it fails with 503 and sends
     * nothing. Each attempt uses a new CSeq and a new branch.
     */
    private fun sendRegister(expires: Int, done: (McxException?) -> Unit) {
        val token = token; val flow = flow
        if (flow == null || token == null || ownId == null)
            return done(McxException(503, "not connected"))
        sendRequest(
            Requests.register(
                "sip:${config.domain}", regLeg(), ++regCseq, Ids.branch(),
                instance, expires, token,
            ),
        ) { res ->
            val exc = res.exceptionOrNull()
            if (exc != null) {
                // Failures that are not McxException are reported as 503.
                val e = exc as? McxException ?: McxException(503, "REGISTER failed")
                if (expires != 0) registerFailed(e) else { registered = false; reRegisterAt = null }
                return@sendRequest done(e)
            }
            val resp = res.getOrThrow()
            if (resp.code !in 200..299) {
                val e = statusError(resp, "REGISTER")
                log.log(WARN, "REGISTER refused: ${resp.code}")
                if (expires != 0) registerFailed(e) else { registered = false; reRegisterAt = null }
                return@sendRequest done(e)
            }
            if (expires == 0) {
                registered = false; reRegisterAt = null; bindingEndsAt = null
                log.log(INFO, "unregistered ${Ids.mask(ownId)}")
            } else {
                // Example: a Contact with expires=600 grants 600 s even when 3600 were asked.
                val exp = grantedExpires(resp, expires)
                flowTimerS = resp.header("Flow-Timer")?.trim()?.toIntOrNull()
                    ?.let { if (it in 10..3600) it else DEFAULT_FLOW_TIMER_S } ?: DEFAULT_FLOW_TIMER_S
                val wasRegistered = registered
                registered = true
                bindingEndsAt = now + exp * 1000L
                // Seconds left on the access token; this can be negative once it has expired.
                val tEx = tokenExp?.let { (it - now) / 1000 }
                // No re-REGISTER is scheduled if the binding outlives the token minus 5 s: a token
                // with 600 s left and exp 3600 gives null. Otherwise it is 80% of exp with a 5 s
                // floor: 3600 s gives 2,880,000 ms, and 4 s gives 5,000 ms.
                reRegisterAt = if (tEx != null && exp >= tEx - 5) null
                    else now + maxOf(5_000L, (exp * 1000L * REREGISTER_AT).toLong())
                // A ping is scheduled only when no pong deadline is already pending.
                if (pongBy == null) schedulePing()
                // also clears the error, its code and the retry time
                _state.update {
                    it.copy(registration = Registration.Registered, lastError = null, failureCode = null, retryAt = null)
                }
                log.log(INFO, "registered ${Ids.mask(ownId)} for $exp s, flow timer $flowTimerS s")
                publishAffiliation()
                // Rejoin runs only on the change from unregistered to registered, not on a
                // refresh.
                if (!wasRegistered) rejoinIfWanted()
            }
            done(null)
        }
    }

    /**
     * Prefers the expires parameter of our own Contact entry, then the Expires header, then the
     * value that was asked for.
     */
    private fun grantedExpires(r: SipResponse, asked: Int): Int {
        r.headerValues("Contact").forEach { c ->
            if (c.contains(contactUser) || c.contains(instance))
                SipMessage.param(c, "expires")?.toIntOrNull()?.let { return it }
        }
        return r.header("Expires")?.trim()?.toIntOrNull() ?: asked
    }

    /**
     * The SIP status code is kept. Codes not listed use the response reason passed through
     * Ids.clean with 60.
     */
    private fun statusError(r: SipResponse, what: String): McxException = McxException(
        r.code,
        "$what: " + when (r.code) {
            401 -> "access token rejected, sign in again"
            403 -> "not allowed"
            404 -> "not found"
            408 -> "no answer"
            480 -> "temporarily unavailable"
            486 -> "busy"
            488 -> "media not acceptable"
            503 -> "service unavailable"
            else -> Ids.clean(r.reason, 60)
        }
    )

    // ---- group call setup ----
    private fun invite(
        intent: Intent, rtp: UdpChannel, floorCh: UdpChannel, d: CompletableDeferred<Unit>,
    ) {
        val group = intent.target
        val flow = flow
        val token = token
        val ownId = ownId
        // A call needs a flow, a token, an own id and a confirmed registration, and only one call
        // may exist at a time.
        if (flow == null || token == null || ownId == null || !registered)
            { d.completeExceptionally(McxException(503, "not registered")); return }
        if (call != null) { d.completeExceptionally(McxException(0, "already in a call")); return }
        val leg = Leg(ownId, Ids.callId(), Ids.tag(), flow.viaHost, contact(), config.userAgent)
        val offer = SdpOffer(
            flow.conn.localIp?.takeIf { it.isNotEmpty() && it != "0.0.0.0" } ?: "192.0.2.1",
            rtp.localPort, floorCh.localPort,
            (Ids.int32().toLong() and 0x7FFFFFFFL), true,
            SrtpKey.random(), SrtpKey.random(),
        )
        val branch = Ids.branch()
        val body = McpttBody.info(
            sessionType = intent.sessionType,
            requestUri = group, callingUser = ownId,
            emergency = intent.urgency == Urgency.Emergency,
            imminentPeril = intent.urgency == Urgency.ImminentPeril,
            broadcast = intent.kind == CallKind.Broadcast,
        )
        sendRequest(
            Requests.inviteWith(
                config.mcpttPsi, leg, 1, branch, token,
                offer.encode(), body, intent.runningOnly,
            ),
        ) { res ->
            val exc = res.exceptionOrNull()
            if (exc != null) {
                d.completeExceptionally(if (exc is McxException) exc
                else McxException(503, "INVITE failed"))
                return@sendRequest
            }
            val resp = res.getOrThrow()
            val to = resp.header("To") ?: "<${config.mcpttPsi}>"
            if (resp.code !in 200..299) {
                // Under SIP rules the ACK for a non-2xx reuses the INVITE's branch and
                // Request-URI. The 2xx ACK below goes to the answer's Contact with a new branch.
                this.flow?.send(Requests.ack(config.mcpttPsi, leg, to, 1, branch).encode())
                if (resp.code == 401) _state.update {
                    it.copy(lastError = "access token rejected, sign in again")
                }
                log.log(INFO, "group call refused: ${resp.code}")
                d.completeExceptionally(statusError(resp, "INVITE"))
                return@sendRequest
            }
            val remote = resp.header("Contact")?.let { SipMessage.uri(it) } ?: config.mcpttPsi
            val ack = Requests.ack(remote, leg, to, 1, Ids.branch()).encode()
            this.flow?.send(ack)
            // If the answer has no SDP or cannot be parsed, the dialog is closed with BYE at CSeq
            // 2 and the call fails with 488.
            val ans = try {
                val sdp = Sdp.parseAnswer(McpttBody.sdpOf(resp)
                    ?: throw SdpException("no SDP in the answer"))
                sdp to srtpOf(offer, sdp)
            } catch (e: SdpException) {
                sendRequest(Requests.bye(remote, leg, to, 2, Ids.branch())) {}
                d.completeExceptionally(McxException(488, "INVITE: answer not usable: ${e.message}"))
                return@sendRequest
            }
            val (answer, srtp) = ans
            // A fresh unsigned 32-bit SSRC is used for this call's outgoing media and floor
            // identity.
            val ssrc = (Ids.int32().toLong() and 0xFFFFFFFFL)
            val c = Call(
                group, leg, 1, to, remote, answer, srtp, rtp, floorCh,
                FloorParticipant(ownId, ssrc), ssrc, ack,
                intent.kind, intent.urgency,
            )
            // Any pending rejoin is dropped once a call is up.
            call = c; rejoinGroup = null
            dropElsewhere(group)
            // Chat calls and running-only joins never start with a floor request.
            val wantsTalk = intent.kind != CallKind.Chat && !intent.runningOnly
            if (wantsTalk) c.floor.startedWithImplicitRequest(pttWanted.get())
            startMedia(c)
            // This runs after call is set, because updateCall ignores calls that are not current.
            updateCall(c)
            log.log(INFO, "${intent.kind.name.lowercase()} call up " +
                "(media ${answer.ip}:${answer.rtpPort}, floor ${answer.floorPort})")
            d.complete(Unit)
        }
    }

    /**
     * The call is torn down locally before BYE is sent, so the state clears even if BYE fails. The
     * deferred completes after any outcome, and at once when there is no call.
     */
    private fun bye(d: CompletableDeferred<Unit>, reason: String? = null) {
        rejoinGroup = null
        val c = call ?: run { d.complete(Unit); return }
        endCall(null)
        // The BYE takes the next CSeq in the dialog.
        c.cseq += 1
        sendRequest(Requests.bye(c.remoteTarget, c.leg, c.to, c.cseq, Ids.branch(), reason)) {
            it.onSuccess { r -> if (r.code !in 200..299) log.log(INFO, "BYE answered ${r.code}") }
            d.complete(Unit)
        }
    }

    /**
     * Clearing call first makes updateCall and onFloor ignore this call from now on. Close
     * failures are swallowed so every step still runs.
     */
    private fun endCall(reason: String?) {
        val c = call ?: return
        call = null
        c.floor.reset()
        c.talk.value = null
        c.floorOut.close()
        c.jobs.forEach { it.cancel() }
        runCatching { c.rtp.close() }
        runCatching { c.floorCh.close() }
        _state.update {
            // A notice and a change time are recorded only when a reason is given.
            if (reason != null) it.copy(call = null, notice = reason, noticeAt = now)
            else it.copy(call = null)
        }
        log.log(INFO, "left group call" + (reason?.let { " ($it)" } ?: ""))
    }

    /** Rebuilds the call half of [ClientState] from a Call, if it is still current. */
    private fun updateCall(c: Call) {
        if (call != c) return
        _state.update {
            it.copy(
                call = CallState(
                    c.group, c.floor.state, c.floor.talker,
                    c.floor.queuePosition, c.kind, c.urgency,
                    c.caller, c.listenOnly,
                ),
            )
        }
    }

    /**
     * Applies actions in order, then publishes the call state once.
     */
    private fun apply(c: Call, actions: List<FloorAction>) {
        for (a in actions) when (a) {
            is FloorAction.Send -> c.floorOut.trySend(a.message.marshal())
            is FloorAction.StartTalking ->
                c.talk.value = Burst(++burstId, a.ssrc ?: c.ssrc)
            FloorAction.StopTalking -> c.talk.value = null
            is FloorAction.Notice ->
                _state.update { it.copy(notice = a.text, noticeAt = now) }
        }
        updateCall(c)
    }

    /**
     * Messages for a call that has already ended are dropped.
     */
    internal fun onFloor(c: Call, msgs: List<FloorMessage>) {
        if (call != c) return
        for (m in msgs) {
            // Urgency bits carried in the floor indicator
            m.indicator?.let { indicator ->
                val urgency = when {
                    (indicator and IND_EMERGENCY) != 0 -> Urgency.Emergency
                    (indicator and IND_IMMINENT_PERIL) != 0 -> Urgency.ImminentPeril
                    (indicator and IND_NORMAL) != 0 -> Urgency.Normal
                    else -> null
                }
                if (urgency != null) c.urgency = urgency
            }
            // The current time is passed so the floor participant can run its timers.
            apply(c, c.floor.receive(m, now))
        }
    }

    /*
     * Runs the media side of a call. It connects the floor and RTP channels, then launches IO
     * coroutines that listen for floor traffic, copy floor changes into the shared state, receive RTP
     * into a bounded channel, play that audio through a jitter buffer and send floor frames. The
     * playout loop keeps its own 20 ms clock and reads the current floor state to decide whether to
     * buffer incoming audio. Atomic counters record how many frames were decoded and how many were
     * filled with silence.
     */
    private fun startMedia(c: Call) {
        val answer = c.answer
        // Connect failures are tolerated; the loops below cope with unconnected sockets.
        runCatching { c.floorCh.connect(answer.ip, answer.floorPort) }
        runCatching { c.rtp.connect(answer.ip, answer.rtpPort) }

        // Floor messages in go to onFloor, which publishes the floor state through updateCall.
        c.jobs += cs.launch(io) { receiveFloor(this, c, this@McxClient) }

        // With capacity 64 and DROP_OLDEST, trySend in the receive loop never suspends. When the
        // channel is full, the oldest packet is discarded in favour of the newest.
        val incoming = Channel<Pair<RtpPacket, ByteArray>>(64, BufferOverflow.DROP_OLDEST)
        // receiveRtp closes the channel however it ends, so playout sees isClosed, returns and
        // stops the speaker.
        c.jobs += cs.launch(io) { receiveRtp(this@McxClient, c, answer, incoming) }
        c.jobs += cs.launch(io) { playout(incoming) }
        c.jobs += cs.launch(io) { sendFloorMedia(c, answer) }
        // Each talk burst the floor grants is sent from the microphone.
        c.jobs += cs.launch(io) { startMediaTalk(this@McxClient, c) }
        natKeepalive(c)
    }

    /**
     * Plays received RTP audio in 20 ms frames until [incoming] is closed.
     * The speaker is stopped on every exit once it has been started.
     */
    private suspend fun playout(incoming: Channel<Pair<RtpPacket, ByteArray>>) {
        val buffer = JitterBuffer()
        // 160 G.711 samples at 8 kHz make one 20 ms frame.
        val pcm = ShortArray(Pcmu.FRAME_SAMPLES)
        val silence = ShortArray(Pcmu.FRAME_SAMPLES)
        try {
            audioOut.start()
        } catch (e: Exception) {
            log.log(McxLog.Level.WARN, "speaker unavailable: ${e.javaClass.simpleName}")
            postFromIo { _state.update { it.copy(lastError = "speaker unavailable") } }
            // This returns before the try block, so stop is never called for a speaker that failed
            // to start.
            return
        }
        try {
            var next = clock()
            while (true) {
                // The receive is non-blocking, so frames keep being popped on schedule when no
                // packets arrive. Queued packets are pushed without delay until the channel is
                // empty.
                val result = incoming.tryReceive()
                if (result.isClosed) return
                val item = result.getOrNull()
                if (item == null) {
                    when (val out = buffer.pop()) {
                        is Playout.Frame -> {
                            // Clamping to the buffer size keeps a large payload from overrunning
                            // pcm. A 200-byte payload decodes only 160 samples.
                            val n = minOf(out.payload.size, pcm.size)
                            G711.decode(out.payload, 0, n, pcm)
                            audioOut.write(pcm, n)
                            framesPlayed.incrementAndGet()
                        }
                        Playout.Conceal -> {
                            audioOut.write(silence, silence.size)
                            framesConcealed.incrementAndGet()
                        }
                        Playout.Idle -> Unit
                    }
                    next += Pcmu.FRAME_MS
                    val wait = next - clock()
                    if (wait > 0L) {
                        delay(wait)
                        continue
                    }
                    // Fell too far behind: restart the frame clock instead of catching up.
                    if (wait < -200L) next = clock()
                    continue
                }
                val (packet, payload) = item
                // Incoming audio is dropped while we hold the floor.
                if (state.value.call?.floor != FloorState.HasPermission) {
                    buffer.push(packet.seq, packet.ssrc, payload)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends normally, and finally still stops the
            // speaker.
            throw e
        } catch (e: Exception) {
            log.log(McxLog.Level.WARN, "playout stopped: ${e.javaClass.simpleName}")
        } finally {
            audioOut.stop()
        }
    }

    /*
     * Runs the voice client's deadlines and its outgoing talkbursts. Every pending deadline lives in a
     * nullable field or inside a pending transaction, call, video call or invitation. nextDeadline
     * picks the earliest of them, arm schedules a single coroutine for that instant, and runTimers,
     * run by the actor after each step, handles each deadline that has passed. talk runs as a coroutine
     * that reads microphone frames, encodes them with G.711, packetizes and protects them, and sends
     * them until the floor moves on or the input ends. The user-visible ClientState is replaced
     * through copies in _state.
     */
    /** The instant clock, for deadlines. */
    fun getNow(): Long = clock()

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
        val at = nextDeadline()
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
        // armAt clears armedAt when the deadline is reached; the actor then runs the timers and
        // arms again after that step, even when the wall clock still reads just before `at`.
        timerJob = cs.launch { armAt(at) }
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
                    sendRegister(REGISTER_EXPIRES) { e ->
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
                        pongBy = now + PONG_TIMEOUT_MS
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
                lastError = "sign-in expired, sign in again",
                failureCode = 401,
            )
        }
    }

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
        val pcm = ShortArray(Pcmu.FRAME_SAMPLES)
        val ulaw = ByteArray(Pcmu.FRAME_SAMPLES)
        val sealed = ByteArray(RTP_HEADER + Pcmu.FRAME_SAMPLES + SrtpContext.RTP_OVERHEAD)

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
                    val m = minOf(n, Pcmu.FRAME_SAMPLES)
                    G711.encode(pcm, m, ulaw, 0)
                    val len = packetizer.packetize(ulaw, m, m, sealed)
                    val srtp = c.srtp.mediaTx
                    val wire = srtp.protectRtp(sealed, len)
                    if (wire > 0) {
                        c.rtp.send(sealed, wire, answer.ip, answer.rtpPort)
                        rtpSent.incrementAndGet()
                    }
                }

                next += Pcmu.FRAME_MS
                val wait = next - clock()
                // Example: if next becomes 1020 and the clock reads 1100, wait is -80, so the next
                // frame is read at once to catch up; at 1260, wait is -240, so next resets to 1260
                // and no backlog is chased.
                if (wait > 0) delay(wait) else if (wait < -200) next = clock()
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
        apply(c, c.floor.ptt(down = false, now = getNow()))
        _state.update { it.copy(lastError = "microphone unavailable") }
    }

    // ===== NAT keepalive =====
    //
    // An empty RTCP receiver report goes out on the floor channel and on the media socket,
    // and the next one is due 15 s later.

    /** Sends the keepalive probes for one call. */
    private fun natKeepalive(c: Call) {
        val rr = rtcpEmptyReceiverReport(c.ssrc)
        // trySend does not suspend; if the floor channel cannot take the report it is not sent.
        c.floorOut.trySend(rr)
        val answer = c.answer
        // The SRTCP-protected send runs off the caller's thread, and any failure is discarded.
        cs.launch(io) { natKeepalive(rr, c, answer) }
        // The next probe is scheduled whether or not these sends succeeded.
        c.natAt = getNow() + NAT_KEEPALIVE_MS
    }

    /*
     * Holds the state of a client that keeps one stream connection for signalling and at most one
     * audio or video call, each call with floor control and SRTP contexts. Call and VideoCall each own
     * their coroutine jobs, a bounded floor outbox and a map of packetizers keyed by SSRC. Published
     * state goes to _state and is changed only through copy, so other fields keep their values.
     * shutdownNow clears the wish to register and any pending rejoin or reconnect time, ends any call,
     * closes the stream and stops the timer.
     */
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
        _state.update { it.copy(registration = Registration.Unregistered, call = null) }
    }

    // SIP response codes that are worth retrying later
    private fun transient(code: Int): Boolean =
        code == 408 || code == 480 || code in 500 until 600

    internal class Call(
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

    internal class CallSrtp(
        val mediaTx: SrtpContext,
        val mediaRx: SrtpContext,
        val floorTx: SrtpContext,
        val floorRx: SrtpContext,
    )

    internal inner class Flow(val conn: StreamConnection) {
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

    internal class VideoCall(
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
