/*
 * Runs MCData messaging for an MCX client, with state-changing jobs queued to a worker through the
 * inbox. An outgoing message is posted as a job that stores it as Sending, builds a multipart SIP
 * MESSAGE and moves it to Sent or Failed from the request callback, while the caller waits up to
 * twelve seconds. Incoming bodies are routed by signalling type either into new stored messages or
 * into status updates on earlier outgoing ones. Every change to the message list is republished
 * through the state flow, and ranked statuses keep late reports from moving an outgoing message
 * backwards.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.pellenia.mcx.core.mcdata.DataPayload
import org.pellenia.mcx.core.mcdata.FileMeta
import org.pellenia.mcx.core.mcdata.McDataBody
import org.pellenia.mcx.core.mcdata.McDataException
import org.pellenia.mcx.core.mcdata.McDataInfo
import org.pellenia.mcx.core.mcdata.MsgId
import org.pellenia.mcx.core.mcdata.Notification
import org.pellenia.mcx.core.mcdata.Signalling
import org.pellenia.mcx.core.mcdata.peekType
import org.pellenia.mcx.core.sip.Leg
import org.pellenia.mcx.core.sip.Requests

/**
 * MCX client. Jobs that change its state go through [inbox].
 */
class McxClient(
    private val config: ClientConfig,
    private val log: McxLog,
) {

    /**
     * Holds up to 512 queued jobs; when it is full, trySend in restoreMessages returns a failed
     * result instead of suspending, so that restore is dropped.
     */
    private val inbox = Channel<() -> Unit>(512)

    /**
     * Every change below replaces this value through update with a copy carrying the new message
     * list or state text.
     */
    private val _state = MutableStateFlow(ClientState())

    // worker-owned
    private var flow: Flow? = null
    /**
     * sendData needs flow, token, ownId and registered all set before sending; sendNotice checks
     * only the first three.
     */
    private var token: String? = null
    private var ownId: String? = null
    private var registered = false

    /**
     * Replaced with a new list on each change rather than edited in place, so a list already
     * published in the state is not altered later.
     */
    private var messages = emptyList<DataMessage>()          // most recent 500
    /**
     * Overwritten by the conversation id of each received message, so a reply reuses the id the
     * peer last used.
     */
    private val conversations = HashMap<String, MsgId>()     // thread (peer or group) -> conversation id
    /**
     * Fixed for the life of the client, so contact() gives the same user part on every request.
     */
    private val contactUser = Ids.reuuid()
    /**
     * Message legs take a fresh call id and tag each time, but registration reuses these two
     * values.
     */
    private val regCallId = Ids.callId()
    private val regTag = Ids.tag()

    companion object

    /**
     * Restores the local message history (at most the last 500 messages).
     */
    fun restoreMessages(list: List<DataMessage>) {
        inbox.trySend {
            messages = list.takeLast(500).map {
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
        post {
            val f = flow
            val t = token
            val me = ownId
            // Fails with 503 before anything is stored, so no Sending entry is left behind.
            if (f == null || t == null || me == null || !registered) {
                done.completeExceptionally(McxException(503, "not registered"))
                return@post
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
                file != null && group -> "group-fd"
                file != null -> "one-to-one-fd"
                group -> "group-sds"
                else -> "one-to-one-sds"
            }
            val parts = ArrayList<Pair<String, ByteArray>>(4)
            parts += "application/vnd.3gpp.mcdata-info+xml" to
                McDataInfo(type, if (group) to else null)
                    .encode().toByteArray()
            // Only one-to-one messages name the recipient in a resource list; a group message
            // carries the group in the info part.
            if (!group) parts += "application/resource-lists+xml" to
                McDataInfo.resourceList(to).toByteArray()
            parts += "application/vnd.3gpp.mcdata-signalling" to signalling(conversation, id, now).encode()
            payload?.let { parts += "application/vnd.3gpp.mcdata-payload" to it }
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
                                _state.update { it.copy(state = "this sign-in is not for messages: sign in again") }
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
        return try {
            // With no result within 12000 ms, the message is forced to Failed and the caller gets
            // 408; a later 2xx still lifts it to Sent, because Sent outranks Failed without force.
            withTimeout(12000L) { done.await() }
        } catch (e: TimeoutCancellationException) {
            postQuietly { setStatus(id.hex, DataStatus.Failed, force = true) }
            throw McxException(408, "message: no answer")
        }
    }

    /**
     * Returns a status code for the incoming request: 400 for an unreadable info part, no calling
     * user or no signalling part, and 415 for an unknown type. Otherwise it returns the code from
     * received or notified.
     */
    private fun onData(parts: Map<String, ByteArray>): Int {
        val info = McDataInfo.parse(parts["application/vnd.3gpp.mcdata-info+xml"]?.toString(Charsets.UTF_8))
            ?: return 400
        val from = info.callingUser ?: return 400
        val raw = parts["application/vnd.3gpp.mcdata-signalling"] ?: return 400
        return try {
            // Types 1 and 2 carry content and 5 and 6 are notifications; only a McDataException
            // from parsing becomes 400 here.
            when (peekType(raw)) {
                1, 2 -> received(info, from, Signalling.parse(raw), parts["application/vnd.3gpp.mcdata-payload"])
                5, 6 -> notified(Notification.parse(raw))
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
        val thread = if (info.isGroup) info.callingGroup ?: return 400 else from
        // A repeated id from the same sender is acknowledged again without storing a second copy.
        if (messages.any { it.id == sig.message.hex && it.from == from }) return 200 // already stored
        val body: String?
        val file: DataFile?
        if (sig.type == 1) {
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
                sig.message.hex, sig.conversation.hex, thread, info.isGroup,
                from, false, body, file,
                now, DataStatus.Received,
                disposition,
            ),
        )
        log.log(McxLog.Level.INFO, "${if (file == null) "short" else "file"} message from ${Ids.mask(from)}")
        // the sender asked for a disposition notification, so send one.
        if (sig.type == 1 && (sig.disposition and 1) != 0) {
            // Answered with notification type 5 and disposition 2, which notified() maps to
            // Delivered; file messages get no notice here.
            sendNotice(from, sig.conversation, sig.message, 5, 2)
        }
        return 200
    }

    private fun notified(n: Notification): Int {
        // Only an outgoing message with the same id is updated; any other notice is acknowledged
        // and dropped.
        val mine = messages.firstOrNull { it.id == n.message.hex && it.outgoing } ?: return 200
        // For type 5, disposition 2 is Delivered, 3 or 4 is Read and anything else is Undelivered.
        // For other types, 2 is Undelivered, 3 is Downloaded and the rest are ignored.
        val s = if (n.type == 5) when (n.disposition) {
            2 -> DataStatus.Delivered
            3, 4 -> DataStatus.Read
            else -> DataStatus.Undelivered
        } else when (n.disposition) {
            2 -> DataStatus.Undelivered
            3 -> DataStatus.Downloaded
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
        val infoType = if (type == 6) "one-to-one-fd" else "one-to-one-sds"
        val (ct, body) = McDataBody.build(
            listOf(
                "application/vnd.3gpp.mcdata-info+xml" to McDataInfo(infoType, null).encode().toByteArray(),
                "application/resource-lists+xml" to McDataInfo.resourceList(to).toByteArray(),
                "application/vnd.3gpp.mcdata-signalling" to sig.encode(),
            ),
        )
        val leg = Leg(me, Ids.callId(), Ids.tag(), f.viaHost, contact(), config.userAgent)
        sendRequest(Requests.dataMessage(config.mcdataPsi, leg, 1, Ids.branch(), t, ct, body)) { }
    }

    // ── state plumbing (worker thread) ──────────────────────────────────────

    private fun addMessage(m: DataMessage) {
        // Appending a 501st message drops the oldest.
        messages = (messages + m).takeLast(500)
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

    private fun hangUp(c: Call, reason: String) {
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
}
