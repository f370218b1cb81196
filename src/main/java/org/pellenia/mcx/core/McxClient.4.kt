/*
 * Runs group-communication operations by handing work to the client's command queue and keeping
 * session state (registration, token, flow, current call) in plain fields that those queued
 * lambdas read and change. Suspending entry points hold the ops mutex, post a lambda, then wait on
 * a CompletableDeferred that the lambda completes with the outcome. Fire-and-forget events such as
 * connectivity changes and push-to-talk enqueue into the inbox instead.
 */
package org.pellenia.mcx.core

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.pellenia.mcx.core.sip.Leg
import org.pellenia.mcx.core.sip.McpttBody
import org.pellenia.mcx.core.sip.Requests

class McxClient(
    private val config: ClientConfig,
    scope: CoroutineScope? = null,
) {
    /**
     * A caller-supplied scope is used as is; otherwise the SupervisorJob keeps one failing child
     * coroutine from cancelling the others.
     */
    private val cs = scope ?: CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** Command queue; external entry points enqueue work here. */
    private val inbox = Channel<() -> Unit>(Channel.UNLIMITED)
    /**
     * Lets only one of the mutex-holding suspend operations (alert, leave) be in progress at a
     * time.
     */
    private val ops = Mutex()
    private val closed = AtomicBoolean(false)
    /**
     * Atomic because pushToTalk writes it on the caller's thread while syncPtt reads it later;
     * only the latest value is acted on.
     */
    private val pttWanted = AtomicBoolean(false)

    private var wantRegistered = false
    private var registered = false
    /**
     * Milliseconds; networkChanged puts it back to 1000 after a change that is not recent.
     */
    private var reconnectDelay = 1000L
    private var lastNetworkChange: Long? = null
    private var reconnecting = false

    private var token: String? = null
    private var ownId: String? = null
    private var flow: Flow? = null
    private var call: Call? = null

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
                reconnectDelay = 1000L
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
        if (want != c.floor.isPressed) apply(c, c.floor.ptt(want, getNow()))
    }


    /**
     * Leaves the current group call. [byUser] marks a hangup by the user, which is sent with the
     * reason "user hung up". Best-effort: the wait for the hangup is bounded to 12 s.
     */
    suspend fun leaveGroup(byUser: Boolean = true): Unit = ops.withLock {
        try {
            val d = CompletableDeferred<Unit>()
            post { bye(d, if (byUser) "user hung up" else null) }
            // On timeout this yields null and the method returns normally.
            withTimeoutOrNull(12_000L) { d.await() }
        } catch (_: McxException) {
            // Best-effort hangup: a failure here is not reported to the caller.
        }
    }

}
