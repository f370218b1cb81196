/*
 * Handles incoming SIP MESSAGE requests and drives the video leg of a group call. A MESSAGE with
 * an MCData info part goes to the data handler; any other MESSAGE is parsed as an MCPTT emergency
 * alert, kept in a short deduplicated list and mirrored into the state flow. Video join, start and
 * leave run one at a time under a mutex. Work that reads or changes the video leg is queued as
 * lambdas, and leaving waits on a deferred that the BYE's result completes.
 */
package org.pellenia.mcx.core

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.pellenia.mcx.core.mcdata.McDataBody
import org.pellenia.mcx.core.sip.McpttBody
import org.pellenia.mcx.core.sip.McpttInfo
import org.pellenia.mcx.core.sip.Requests
import org.pellenia.mcx.core.sip.SipRequest
import org.pellenia.mcx.core.sip.SipResponse
import org.pellenia.mcx.core.sip.responseTo

class McxClient internal constructor(internal val log: McxLog) {

    /**
     * Capacity is unlimited, so trySend can only fail once the channel is closed.
     */
    internal val inbox = Channel<() -> Unit>(Channel.UNLIMITED)

    /**
     * The SupervisorJob keeps one failing launched coroutine from cancelling the others.
     */
    private val cs = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val closed = AtomicBoolean(false)

    private val _state = MutableStateFlow(ClientState())

    private var flow: Flow? = null

    /** Recent emergency alerts, newest first; mirrored into [ClientState.alerts]. */
    private var alerts: List<EmergencyAlert> = emptyList()

    // --- Incoming MESSAGE handling ---------------------------------------------------------
    /** A MESSAGE arrived: try the MCData parts first, fall back to the MCPTT Emergency-Alert body. */
    private fun onMessage(req: SipRequest): SipResponse {
        val parts = McDataBody.parts(req.header("Content-Type"), req.body)
        // The presence of this part alone decides the MCData path; the rest of the body is left to
        // onData.
        if (parts.containsKey("application/vnd.3gpp.mcdata-info+xml")) {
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
            .take(20)
        _state.update { it.copy(alerts = alerts) }
        // A cancellation also calls calmIfOver for that group.
        if (!info.alert) calmIfOver(alert.groupUri)
        log.log(McxLog.Level.WARN, "emergency alert ${if (info.alert) "raised" else "cancelled"} by ${Ids.mask(info.callingUser)}")
        return responseTo(req, 200, "OK", Ids.tag())
    }

    // --- Video -----------------------------------------------------------------------------
    /** State of the video leg; null when not in a video call. */
    internal var video: VideoCall? = null
    /** Whether video transmission is requested; applied by [syncVideo]. */
    private val videoWanted = AtomicBoolean(false)
    /** Serializes video join/start/leave operations. */
    private val videoOps = Mutex()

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
}
