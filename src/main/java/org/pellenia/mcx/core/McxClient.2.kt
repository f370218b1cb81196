/*
 * Exposes registration and group joins as suspending calls that each run under one mutex, so only
 * one public operation is in progress at a time. Each call checks its inputs first, then reads and
 * writes the shared fields inside inActor blocks, and only after that does connecting, waiting or
 * joining. Registration must succeed first, because both join paths throw unless registered is set
 * and no call is in progress.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Mission Critical Push-To-Talk signaling client. Public API is coroutine-first. */
class McxClient {
    /**
     * Published client state; register() sets it to Registering and keeps only its second
     * component.
     */
    private val _state = MutableStateFlow(ClientState())

    // ── registration config ──
    private var token: String? = null
    private var tokenExp: Long? = null
    private var ownId: String? = null

    // ── internals ──
    // Serializes the single-flight public operations.
    private val ops = Mutex()

    /**
     * Reset to 1000 ms on every register() call.
     */
    private var reconnectDelay = 1000L
    private var wantRegistered = false // intent: keep the registration alive
    private var registered = false     // observed: registered on the current transport
    /**
     * Both join paths clear this before joining.
     */
    private var rejoinGroup: String? = null
    private var call: Call? = null
    private var flow: Flow? = null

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
            reconnectDelay = 1000L
            setRetry(null)
            // Registering, keeping the second field and clearing the third and fourth.
            _state.update { it.copy(Registration.Registering, it.component2(), null, null) }
        }
        try {
            connectIfNeeded()
            // With the lock held for the whole wait, a join request queues behind it.
            awaitRegister(3600)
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
        join(Intent(purpose = "prearranged", groupId = groupUri, kind = kind, urgency = urgency))
    }

}
