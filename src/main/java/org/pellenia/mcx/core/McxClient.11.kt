/*
 * Keeps the client's messaging and video-call state, and runs the media work for one video call at
 * a time. Changes to shared state are queued as lambdas on inbox, so markRead and fileDownloaded
 * only take effect when that queue is drained. startVideoMedia launches the call's coroutines on a
 * single-lane dispatcher and records them in the call's jobs, and endVideo cancels them and closes
 * the sockets. sendText and sendFile check their input, then hand sendData a builder that turns a
 * conversation, an id and a time into the Signalling header.
 */
package org.pellenia.mcx.core

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.pellenia.mcx.core.mcdata.DataPayload
import org.pellenia.mcx.core.mcdata.FileMeta
import org.pellenia.mcx.core.mcdata.MsgId
import org.pellenia.mcx.core.mcdata.Signalling
import org.pellenia.mcx.core.media.H264Packetizer
import org.pellenia.mcx.core.media.VideoFrame
import org.pellenia.mcx.core.media.rtcpEmptyReceiverReport

class McxClient(
    internal val log: McxLog,
    internal val videoIn: VideoSource?,
    scope: CoroutineScope,
) {
    /**
     * At most one coroutine runs on this dispatcher at a time, so the video coroutines never run
     * in parallel with each other.
     */
    private val io: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)

    /**
     * Being a child of the caller's Job, cancelling the outer scope cancels every launched
     * coroutine, while one coroutine failing does not cancel its siblings.
     */
    private val job: CompletableJob = SupervisorJob(scope.coroutineContext[Job])
    private val cs: CoroutineScope = CoroutineScope(scope.coroutineContext + job)

    /** Work queued for the client's serial state lane. */
    internal val inbox = Channel<(() -> Unit)>(Channel.UNLIMITED)

    private var call: Call? = null
    private var flow: Flow? = null
    private var ownId: String? = null

    internal var video: VideoCall? = null

    private val _state: MutableStateFlow<ClientState> = MutableStateFlow(ClientState())
    private val videoSent = AtomicLong()
    private val videoWanted = AtomicBoolean()
    private var messages: List<DataMessage> = emptyList()

    internal class Burst(val id: Int, val ssrc: Long)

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
        // floor control messages out to the peer
        v.jobs.add(cs.launch(io) {
            for (packet in v.floorOut) {
                v.ctl.send(packet, packet.size, answer.ip, answer.floorPort)
            }
        })
        // send video while we hold a burst
        v.jobs.add(cs.launch(io) {
            // collectLatest cancels a running transmit whenever sending changes, and a null burst
            // leaves nothing sending.
            v.sending.collectLatest { burst ->
                if (burst != null) transmit(v, burst)
            }
        })
        // receiver reports to the peer's RTCP port
        v.jobs.add(cs.launch(io) {
            // Sends an empty receiver report every 5 s for as long as the coroutine is active.
            while (isActive) {
                val report = rtcpEmptyReceiverReport(v.ssrc)
                v.rtp.send(report, report.size, answer.ip, rtcpPort)
                delay(5000L)
            }
        })
        // renew the keepalive when it falls due
        v.jobs.add(cs.launch(io) {
            while (isActive) {
                delay(1000L)
                // This is checked once a second against the 15 s deadline set by videoKeepalive,
                // so the keepalive is renewed about every 15 to 16 s.
                if (now >= v.natAt) {
                    postFromIo { if (video === v) videoKeepalive(v) }
                }
            }
        })
        // The first keepalive goes out at once, which also sets the first natAt deadline.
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
                    val buf = packet.copyOf(packet.size + 10)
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
        cs.launch(io) {
            v.rtp.send(report, report.size, answer.ip, answer.rtpPort + 1)
        }
        v.natAt = now + 15000L
    }

    suspend fun sendText(to: String, group: Boolean, text: String): DataMessage {
        checkUri(to)
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The limit is on UTF-8 octets, not characters. For example, 3000 three-byte characters
        // make 9000 octets and are rejected.
        if (bytes.isEmpty() || bytes.size > 8192) {
            throw McxException(413, "a short message holds 1 to 8192 octets")
        }
        // markRead sends a read notice only when bit 2 is set, so only 3 asks for one.
        // fileDownloaded sends its notice only for 1.
        val disposition = if (group) 1 else 3
        return sendData(to, group, text, null, DataPayload.text(text).encode()) { conv, id, time ->
            Signalling(1, time / 1000, conv, id, disposition = disposition, sender = ownId)
        }
    }

    suspend fun sendFile(to: String, group: Boolean, file: DataFile, sha256: String? = null): DataMessage {
        checkUri(to)
        // A failed check throws IllegalArgumentException before anything is sent.
        require(file.url.startsWith("https://") && file.url.length <= 512) { "a file URL of the content server" }
        val meta = FileMeta(file.name, file.type, file.size, sha256).encode()
        return sendData(to, group, null, file, null) { conv, id, time ->
            Signalling(2, time / 1000, conv, id, disposition = 1, fileUrl = file.url, fileMeta = meta, sender = ownId)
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
            if (message.file == null && (message.disposition and 2) != 0) {
                sendNotice(message.from, MsgId(message.conversation), MsgId(message.id), 5, 3)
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
            if (message.disposition == 1) {
                sendNotice(message.from, MsgId(message.conversation), MsgId(message.id), 6, 3)
            }
        }
    }

    companion object
}
