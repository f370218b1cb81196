/*
 * Shows incoming H.264 video on whichever surface is attached. setSurface, write and stop share
 * the object's monitor, so codec, waitKey and the reused BufferInfo are touched by one thread at a
 * time. write opens a decoder lazily on a keyframe, packs the frame's NAL units into one input
 * buffer, then renders any ready output without waiting. A surface change, a stop or any codec
 * failure goes through release, which frees the decoder and rearms the wait for a keyframe.
 */
package org.pellenia.mcx.android

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.Surface
import org.pellenia.mcx.core.VideoSink
import org.pellenia.mcx.core.media.VideoFrame

/**
 * Decodes the caller's H.264 straight onto a Surface: NAL units are framed
 * as an Annex-B byte stream and fed to a hardware decoder, whose output is
 * rendered to the surface as it arrives. Delta frames before the first
 * keyframe are dropped.
 */
class SurfaceVideoSink : VideoSink {
    private var codec: MediaCodec? = null
    @Volatile private var surface: Surface? = null
    /**
     * True at construction and after every release. The decoder must start from a keyframe to have
     * a full picture.
     */
    private var waitKey = true
    /**
     * Reused for every output dequeue; only the returned index is acted on.
     */
    private val info = MediaCodec.BufferInfo()

    /** Sets the output surface. The decoder exists only for the current
     * surface, so a null or replaced surface releases the codec; it is
     * rebuilt on the next keyframe. Frames arriving without a surface are
     * dropped. */
    @Synchronized
    fun setSurface(s: Surface?) {
        // Handing over the same surface again keeps the running decoder.
        if (s === surface) return
        surface = s
        release()
    }

    /** Feeds one frame to the decoder, opening it on demand. Any codec
     * failure is logged and releases the decoder instead of crashing. */
    @Synchronized
    override fun write(frame: VideoFrame) {
        val s = surface ?: return
        if (waitKey && !frame.keyframe) return
        try {
            // open is only reached with a keyframe, because waitKey is true whenever codec is
            // null.
            val c = codec ?: open(s)
            val index = c.dequeueInputBuffer(INPUT_TIMEOUT_US)
            // No input buffer freed within 10 ms: the frame is dropped and waitKey keeps its
            // value.
            if (index < 0) return
            val input = c.getInputBuffer(index) ?: return
            input.clear()
            var length = 0
            // NAL units that do not fit in the input buffer are dropped
            // together with the rest of the frame.
            for (nal in frame.nals) {
                // Each NAL needs its size plus four start-code bytes. For example, with NALs of 20
                // and 3000 bytes and 2000 bytes free, the first takes 24 bytes, 1976 remain, the
                // second needs 3004, so 24 bytes are queued.
                if (input.remaining() < nal.size + START.size) break
                input.put(START)
                input.put(nal)
                length += START.size + nal.size
            }
            c.queueInputBuffer(
                index,
                0,
                length,
                frame.timestampUs,
                if (frame.keyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0,
            )
            // Cleared only once a frame is queued, so a keyframe dropped for lack of an input
            // buffer still keeps the following delta frames out.
            waitKey = false
            // Render every decoded frame that is ready to the surface.
            while (true) {
                // A timeout of 0 only polls. Any negative result, including a format or buffer
                // change notice, ends draining until the next write.
                val out = c.dequeueOutputBuffer(info, 0)
                if (out < 0) break
                // Passing true renders this buffer onto the surface.
                c.releaseOutputBuffer(out, true)
            }
        } catch (failure: Exception) {
            AppLog.failure("video decoder", failure)
            release()
        }
    }

    private fun open(s: Surface): MediaCodec {
        val c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        // Stored at once, so release() frees it when configure or start fails.
        codec = c
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720)
        c.configure(format, s, null, 0)
        c.start()
        return c
    }

    @Synchronized
    override fun stop() = release()

    /** Stops and frees the decoder, best-effort: failures while stopping
     * or releasing are ignored. The next frame must be a keyframe. */
    private fun release() {
        try {
            codec?.stop()
        } catch (exception: Throwable) {
        }
        try {
            codec?.release()
        } catch (exception: Throwable) {
        }
        codec = null
        // After a surface change, failure or stop, frames are ignored until the next keyframe.
        waitKey = true
    }

    /** Construction allocates nothing; the codec exists per attached surface. */
    override fun start() {}

    private companion object {
        // Annex-B start code put in front of every NAL unit.
        val START = byteArrayOf(0, 0, 0, 1)
        /**
         * Microseconds, so at most 10 ms of waiting per frame.
         */
        const val INPUT_TIMEOUT_US = 10_000L
    }
}
