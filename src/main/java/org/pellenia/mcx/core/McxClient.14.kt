/*
 * Runs the media side of a call. It connects the floor and RTP channels, then launches IO
 * coroutines that listen for floor traffic, copy floor changes into the shared state, receive RTP
 * into a bounded channel, play that audio through a jitter buffer and send floor frames. The
 * playout loop keeps its own 20 ms clock and reads the current floor state to decide whether to
 * buffer incoming audio. Atomic counters record how many frames were decoded and how many were
 * filled with silence.
 */
package org.pellenia.mcx.core

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.pellenia.mcx.core.media.G711
import org.pellenia.mcx.core.media.JitterBuffer
import org.pellenia.mcx.core.media.Playout
import org.pellenia.mcx.core.media.RtpPacket

/**
 * Media loops run on the [io] dispatcher via [cs]; state changes made from there
 * go through [postFromIo]. The UI only collects [state].
 */
class McxClient(
    private val audioOut: AudioOutput = SilentOutput(),
    private val log: McxLog = StderrLog,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val io: CoroutineDispatcher = Dispatchers.IO
    // SupervisorJob keeps one failing media loop from cancelling the other loops in the scope.
    private val cs = CoroutineScope(SupervisorJob() + io)

    private val _state = MutableStateFlow(ClientState())
    val state: StateFlow<ClientState> = _state.asStateFlow()

    private var flow: Flow? = null

    private var call: Call? = null

    // The playout coroutine increments these on the IO dispatcher, so they are atomic and can be
    // read from other threads.
    private val framesPlayed = AtomicLong()
    private val framesConcealed = AtomicLong()

    private fun startMedia(c: Call) {
        val answer = c.answer
        // Connect failures are tolerated; the loops below cope with unconnected sockets.
        runCatching { c.floorCh.connect(answer.ip, answer.floorPort) }
        runCatching { c.rtp.connect(answer.ip, answer.rtpPort) }

        c.jobs += cs.launch(io) {
            c.floor.listen(c.floorCh, answer)
        }
        c.jobs += cs.launch(io) {
            c.floor.events.collect { floor ->
                postFromIo { _state.update { it.copy(call = it.call?.copy(floor = floor)) } }
            }
        }

        // With capacity 64 and DROP_OLDEST, trySend in the receive loop never suspends. When the
        // channel is full, the oldest packet is discarded in favour of the newest.
        val incoming = Channel<Pair<RtpPacket, ByteArray>>(64, BufferOverflow.DROP_OLDEST)
        c.jobs += cs.launch(io) {
            try {
                c.rtp.receive(answer) { packet, payload -> incoming.trySend(packet to payload) }
            } finally {
                // Closing the channel, even after a failure, makes playout see isClosed, return
                // and stop the speaker.
                incoming.close()
            }
        }
        c.jobs += cs.launch(io) { playout(incoming) }
        c.jobs += cs.launch(io) {
            c.floor.run { frame -> c.floorCh.send(frame) }
        }
        natKeepalive(c)
    }

    /**
     * Plays received RTP audio in 20 ms frames until [incoming] is closed.
     * The speaker is stopped on every exit once it has been started.
     */
    private suspend fun playout(incoming: Channel<Pair<RtpPacket, ByteArray>>) {
        val buffer = JitterBuffer()
        // 160 G.711 samples at 8 kHz make one 20 ms frame.
        val pcm = ShortArray(160)
        val silence = ShortArray(160)
        try {
            audioOut.start()
        } catch (e: Exception) {
            log.log(McxLog.Level.WARN, "speaker unavailable: ${e.javaClass.simpleName}")
            postFromIo { _state.update { it.copy(error = "speaker unavailable") } }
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
                    next += 20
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

    companion object
}
