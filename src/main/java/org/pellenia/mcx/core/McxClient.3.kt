/*
 * Client state machine whose registration, call, group, scan and affiliation state are changed
 * only by blocks passed through the inbox, so they run one at a time. Public call operations hold
 * the ops mutex for their whole run. Each one validates URIs, checks its preconditions through
 * inActor, and then joins a call with an Intent. Calls heard on other groups are kept in the
 * elsewhere list and mirrored into the state flow. Affiliation is published as a SIP PUBLISH
 * carrying an MCPTT body.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.pellenia.mcx.core.sip.Leg
import org.pellenia.mcx.core.sip.McpttBody
import org.pellenia.mcx.core.sip.Requests

class McxClient(
    private val config: ClientConfig,
    log: McxLog?,
) {

    /**
     * A null log is replaced by one that discards every message, so the rest of the class never
     * checks for null.
     */
    internal val log: McxLog = log ?: McxLog { _, _ -> }

    // ===== Actor-confined state ===========================================
    private var registered = false

    private var rejoinGroup: String? = null
    private var call: Call? = null

    private var token: String? = null
    private var ownId: String? = null

    private var flow: Flow? = null

    // Mailbox of blocks that the actor runs in arrival order.
    internal val inbox: Channel<() -> Unit> = Channel(Channel.UNLIMITED)

    // Serialises the public call operations, including their awaits.
    private val ops = Mutex()

    private val _state = MutableStateFlow(ClientState())
    private var selectedGroup: String? = null

    private var scanList: List<String> = emptyList()
    private var elsewhere: List<OtherCall> = emptyList()

    /**
     * Null means affiliation was never set, and publishAffiliation then sends nothing; an empty
     * list still publishes zero groups.
     */
    private var affiliation: List<String>? = null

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
    private fun remember(groupUri: String, urgency: Urgency, caller: String) {
        val now = getNow()
        val fresh = OtherCall(groupUri, urgency, caller, now)
        // For example, with entries for B 30 s old, C 95 s old and an older entry for A, recording
        // A gives [A, B]; filtering happens before the cap of 8.
        val merged = (listOf(fresh) + elsewhere
            .filter { it.groupUri != groupUri && now - it.atMillis < 90_000L })
            .take(8)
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
            McpttBody.affiliation(me, groups), 3600)
        // A response with a 2xx code is logged as info; any other code is logged as a warning.
        sendRequest(publish) { res ->
            res.onSuccess { r ->
                if (r.code in 200..299) log.log(McxLog.Level.INFO, "affiliated to ${groups.size} group(s)")
                else log.log(McxLog.Level.WARN, "affiliation refused: ${r.code}")
            }
        }
    }
}
