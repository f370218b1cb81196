/*
 * Keeps a messaging client's session state inside a single actor that runs the closures queued on
 * the inbox channel. Public suspend calls post closures there and wait for their results through
 * CompletableDeferred values, each with a timeout. The ops mutex keeps the steps of unregister in
 * order: leave the group, stop wanting a registration, send an optional de-REGISTER, then tear
 * down. close queues one shutdown closure that also closes the inbox, so no closure is accepted
 * after it.
 */
package org.pellenia.mcx.core

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class McxClient {

    /**
     * These fields are read and written only inside closures run by the inbox actor, so suspend
     * callers reach them through inActor and never touch them directly.
     */
    private var bindingEndsAt: Long? = null
    private var flow: Flow? = null
    private var pingAt: Long? = null
    private var pongBy: Long? = null
    private var reRegisterAt: Long? = null
    private var registered = false
    private var rejoinGroup: String? = null
    private var token: String
    private var tokenExp: Long? = null
    private var wantRegistered = false
    internal val log: McxLog
    private val job: CompletableJob
    internal val inbox: Channel<() -> Unit>
    private val ops: Mutex
    private val _state: MutableStateFlow<ClientState>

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
                    _state.update { ClientState(Registration.Unregistered, null, null) }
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
                sendRegister(3600) { e ->
                    if (e != null) log.log(McxLog.Level.WARN, "refresh failed: ${e.message}")
                }
            }
        }
    }

    // Idempotent. The actor tears the session down via shutdownNow() then closes the inbox, so no
    // posted block runs after shutdown. CAS-guarded so repeated callers enqueue at most one shutdown.
    // The job is cancelled directly when the inbox no longer accepts the shutdown block.
    private val closed = AtomicBoolean(false)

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
}
