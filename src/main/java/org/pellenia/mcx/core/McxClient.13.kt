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
package org.pellenia.mcx.core

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.pellenia.mcx.core.McxLog.Level.INFO
import org.pellenia.mcx.core.McxLog.Level.WARN
import org.pellenia.mcx.core.floor.FloorAction
import org.pellenia.mcx.core.floor.FloorMessage
import org.pellenia.mcx.core.floor.FloorParticipant
import org.pellenia.mcx.core.media.SrtpKey
import org.pellenia.mcx.core.sdp.Sdp
import org.pellenia.mcx.core.sdp.SdpException
import org.pellenia.mcx.core.sdp.SdpOffer
import org.pellenia.mcx.core.sip.Leg
import org.pellenia.mcx.core.sip.McpttBody
import org.pellenia.mcx.core.sip.Requests
import org.pellenia.mcx.core.sip.SipMessage
import org.pellenia.mcx.core.sip.SipResponse

class McxClient internal constructor(
    private val config: ClientConfig,
    internal val log: McxLog,
) {
    private val job: CompletableJob = SupervisorJob()
    /**
     * Read only when a call comes up, and passed to the floor participant's implicit-request
     * start.
     */
    private val pttWanted = AtomicBoolean(false)

    private val _state = MutableStateFlow(ClientState())

    /**
     * Both values are matched against returned Contact headers in grantedExpires to pick out this
     * client's own binding.
     */
    private val contactUser = Ids.hex(3)
    private val instance = Ids.instance(config.userAgent)

    private var flow: Flow? = null
    private var call: Call? = null
    private var rejoinGroup: String? = null
    /**
     * Incremented for every StartTalking action, so each talk burst gets a new id.
     */
    private var burstId = 0

    internal class Burst(val id: Int, val ssrc: Long)

    // ---- registration ----
    private var token: String? = null
    private var tokenExp: Long? = null
    private var ownId: String? = null
    private var registered = false
    private var regCseq = 0L
    private var reRegisterAt: Long? = null
    private var bindingEndsAt: Long? = null
    private var pongBy: Long? = null
    /**
     * Defaults to 120 s. A Flow-Timer header outside 10..3600 or not numeric also gives 120.
     */
    private var flowTimerS = 120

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
                    ?.let { if (it in 10..3600) it else 120 } ?: 120
                val wasRegistered = registered
                registered = true
                bindingEndsAt = now + exp * 1000L
                // Seconds left on the access token; this can be negative once it has expired.
                val tEx = tokenExp?.let { (it - now) / 1000 }
                // No re-REGISTER is scheduled if the binding outlives the token minus 5 s: a token
                // with 600 s left and exp 3600 gives null. Otherwise it is 80% of exp with a 5 s
                // floor: 3600 s gives 2,880,000 ms, and 4 s gives 5,000 ms.
                reRegisterAt = if (tEx != null && exp >= tEx - 5) null
                    else now + maxOf(5_000L, (exp * 1000L * 0.8).toLong())
                // A ping is scheduled only when no pong deadline is already pending.
                if (pongBy == null) schedulePing()
                // also resets the error and the two fields after it
                _state.update { it.copy(Registration.Registered, it.call, null, null, null) }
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
            return d.completeExceptionally(McxException(503, "not registered"))
        if (call != null) return d.completeExceptionally(McxException(0, "already in a call"))
        val leg = Leg(ownId, Ids.callId(), Ids.tag(), flow.viaHost, contact(), config.userAgent)
        val offer = SdpOffer(
            flow.conn.localIp?.takeIf { it.isNotEmpty() && it != "0.0.0.0" } ?: "192.0.2.1",
            rtp.localPort, floorCh.localPort,
            (Ids.int32() and 0x7FFFFFFFL), false,
            SrtpKey.random(), SrtpKey.random(),
        )
        val branch = Ids.branch()
        val body = McpttBody.info(
            sessionType = intent.sessionType,
            target = group, originator = ownId,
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
            val resp = res.getOrNull(); val exc = res.exceptionOrNull()
            if (exc != null) {
                d.completeExceptionally(if (exc is McxException) exc
                else McxException(503, "INVITE failed"))
                return@sendRequest
            }
            resp as SipResponse
            val to = resp.header("To") ?: "<${config.mcpttPsi}>"
            if (resp.code !in 200..299) {
                // Under SIP rules the ACK for a non-2xx reuses the INVITE's branch and
                // Request-URI. The 2xx ACK below goes to the answer's Contact with a new branch.
                this.flow?.send(Requests.ack(config.mcpttPsi, leg, to, 1, branch).encode())
                if (resp.code == 401) _state.update {
                    it.copy(error = "access token rejected, sign in again")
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
            val ssrc = (Ids.int32() and 0xFFFFFFFFL)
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
        val c = call ?: return d.complete(Unit)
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
            if (reason != null) it.copy(call = null, notice = reason, lastChange = now)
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
                _state.update { it.copy(notice = a.text, lastChange = now) }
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
                    (indicator and 0x1000) != 0 -> Urgency.Emergency
                    (indicator and 0x800) != 0 -> Urgency.ImminentPeril
                    (indicator and 0x8000) != 0 -> Urgency.Normal
                    else -> null
                }
                if (urgency != null) c.urgency = urgency
            }
            // The current time is passed so the floor participant can run its timers.
            apply(c, c.floor.receive(m, now))
        }
    }

    companion object
}
