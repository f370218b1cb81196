/*
 * Keeps a client registered over one connection ("flow") at a time and matches SIP responses to
 * the requests it sent. State changes run as actions on an event loop fed through `inbox`, while
 * connecting and joining run in coroutines that hand their results back through that loop.
 * `sendRequest` records each transaction under its top Via branch, and `onResponse` completes it
 * on the final response; anything unmatched goes to `strayResponse`. Items from a connection other
 * than the current `flow` are dropped, so a replaced connection cannot change state.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.pellenia.mcx.core.sip.Leg
import org.pellenia.mcx.core.sip.Requests
import org.pellenia.mcx.core.sip.SipMessage
import org.pellenia.mcx.core.sip.SipRequest
import org.pellenia.mcx.core.sip.SipResponse
import org.pellenia.mcx.core.sip.StreamItem

class McxClient {

    companion object

    private val config: ClientConfig
    internal val log: McxLog

    private val cs: CoroutineScope
    /** Actions to be run on the client's event loop. */
    internal val inbox: Channel<() -> Unit>
    /** Held while a user-level operation such as a rejoin is in progress. */
    private val ops = Mutex()
    private val _state: MutableStateFlow<ClientState>

    private var call: Call? = null
    private var flow: McxClient.Flow? = null
    /**
     * Deadline for sending the next keep-alive ping, set by `schedulePing`.
     */
    private var pingAt: Long? = null
    /**
     * Non-null while a pong is awaited; a Pong that arrives when this is null is ignored.
     */
    private var pongBy: Long? = null
    /**
     * True while a connect started by `retryNow` is in flight, so a second call does not open a
     * parallel connection.
     */
    private var reconnecting: Boolean = false
    private var registered: Boolean = false
    /**
     * Group to rejoin; it is cleared when a call already exists or a rejoin is refused with a code
     * other than 503.
     */
    private var rejoinGroup: String? = null
    private var token: String? = null
    private var wantRegistered: Boolean = false
    /**
     * Flow timer in seconds; `schedulePing` turns it into milliseconds, so zero puts the next ping
     * at the current time.
     */
    private var flowTimerS: Int = 0
    /** Transactions awaiting their final response, keyed by the branch of their topmost
     *  Via. */
    private class Pending(
        val method: String,
        val deadline: Long,
        val done: (Result<SipResponse>) -> Unit,
    )
    private val pending = HashMap<String, Pending>()

    /** Our own identity, used to build a leg for answers to INVITEs that are not our
     *  current call. */
    private var ownId: String? = null

    private fun retryNow() {
        // Without a token, or with a connect already running, there is nothing to retry.
        if (!wantRegistered || token == null || reconnecting) return
        _state.update { it.copy(registration = Registration.Registering) }
        val f = flow
        if (f != null) {
            // A live flow only needs a new REGISTER with a 3600-second expiry; no reconnect is
            // done.
            sendRegister(3600) { }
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
                        sendRegister(3600) { }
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
        pending[req.topBranch!!] = Pending(req.method, getNow() + 10_000, done)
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
}
