/*
 * The camera as the engine's VideoSource: Camera2 draws into the input surface of an H.264
 * encoder (and into the screen's preview surface, when there is one), and read hands out the
 * encoder's output split into NAL units without start codes. The encoder's SPS and PPS are kept
 * and sent again in front of every keyframe, so a receiver can start at any keyframe.
 */
package org.pellenia.mcx.android

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.pellenia.mcx.core.VideoSource
import org.pellenia.mcx.core.media.VideoFrame

class CameraVideoSource(context: Context) : VideoSource {
    private val cameras = context.getSystemService(CameraManager::class.java)
    private val lock = Any()
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var encoder: MediaCodec? = null
    private var input: Surface? = null
    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var preview: Surface? = null
    private var front = false

    /** SPS and PPS of the running encoder. */
    @Volatile private var config: List<ByteArray> = emptyList()
    private val info = MediaCodec.BufferInfo()

    @Throws(IOException::class)
    override fun start() {
        synchronized(lock) { startLocked() }
    }

    private fun startLocked() {
        if (encoder != null) return
        try {
            val codec = MediaCodec.createEncoderByType(MIME)
            codec.configure(MediaFormat.createVideoFormat(MIME, WIDTH, HEIGHT).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                // The SDP offers profile-level-id 42e01f: constrained baseline, level 3.1.
                setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline)
                setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31)
            }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder = codec
            input = codec.createInputSurface()
            codec.start()
            thread = HandlerThread("pellenia-camera").also { it.start() }
            handler = Handler(thread!!.looper)
            openCamera()
        } catch (e: Exception) {
            stopLocked()
            throw e as? IOException ?: IOException("camera unavailable", e)
        }
    }

    @Throws(InterruptedException::class)
    override fun read(timeoutMs: Long): VideoFrame? {
        val codec = synchronized(lock) { encoder } ?: return null
        while (true) {
            val index = try {
                codec.dequeueOutputBuffer(info, timeoutMs * 1000)
            } catch (e: IllegalStateException) {
                return null // stopped meanwhile
            }
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) continue
            if (index < 0) return null
            val bytes = ByteArray(info.size)
            codec.getOutputBuffer(index)?.apply { position(info.offset); get(bytes) }
            val flags = info.flags
            val at = info.presentationTimeUs
            codec.releaseOutputBuffer(index, false)
            val nals = split(bytes)
            if (flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                config = nals
                continue
            }
            if (nals.isEmpty()) continue
            val key = flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
            return VideoFrame(if (key) config + nals else nals, at, key)
        }
    }

    override fun requestKeyframe() {
        synchronized(lock) { encoder }?.runCatching {
            setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
        }
    }

    override fun stop() {
        synchronized(lock) { stopLocked() }
    }

    /** Switches between the front and the back camera. */
    fun flip() {
        synchronized(lock) {
            if (!canFlip()) return
            front = !front
            if (encoder != null) reopen()
        }
    }

    fun canFlip(): Boolean = facing(true) != null && facing(false) != null

    /** The screen's preview surface, or null when the screen shows none. */
    fun setPreview(surface: Surface?) {
        synchronized(lock) {
            preview = surface
            if (encoder != null) reopen()
        }
    }

    private fun reopen() {
        session?.close(); session = null
        device?.close(); device = null
        runCatching { openCamera() }.onFailure { AppLog.failure("camera not reopened", it) }
    }

    /** Opens the camera facing the chosen way and starts drawing into the encoder (and preview). */
    private fun openCamera() {
        val id = facing(front) ?: facing(!front) ?: throw IOException("no camera")
        val h = handler ?: return
        val opened = CompletableFuture<CameraDevice>()
        try {
            cameras.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) { opened.complete(camera) }
                override fun onDisconnected(camera: CameraDevice) {
                    camera.close(); opened.completeExceptionally(IOException("camera disconnected"))
                }
                override fun onError(camera: CameraDevice, error: Int) {
                    camera.close(); opened.completeExceptionally(IOException("camera error $error"))
                }
            }, h)
        } catch (e: SecurityException) {
            throw IOException("no camera permission", e)
        }
        val camera = opened.get(OPEN_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        device = camera
        val targets = listOfNotNull(input, preview)
        @Suppress("DEPRECATION")
        camera.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                synchronized(lock) {
                    if (device !== camera) { s.close(); return }
                    session = s
                }
                val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
                targets.forEach(request::addTarget)
                request.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
                runCatching { s.setRepeatingRequest(request.build(), null, h) }
                    .onFailure { AppLog.failure("camera capture failed", it) }
            }
            override fun onConfigureFailed(s: CameraCaptureSession) {
                AppLog.warn("camera session not configured")
            }
        }, h)
    }

    private fun facing(front: Boolean): String? {
        val wanted = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        return cameras.cameraIdList.firstOrNull {
            cameras.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == wanted
        }
    }

    private fun stopLocked() {
        session?.close(); session = null
        device?.close(); device = null
        encoder?.runCatching { stop() }
        encoder?.release(); encoder = null
        input?.release(); input = null
        thread?.quitSafely(); thread = null; handler = null
        config = emptyList()
    }

    /** The NAL units of an Annex B buffer, without their 3- or 4-byte start codes. */
    private fun split(data: ByteArray): List<ByteArray> {
        val starts = ArrayList<Pair<Int, Int>>() // (start code position, NAL position)
        var i = 0
        while (i + 2 < data.size) {
            if (data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1) {
                val at = if (i > 0 && data[i - 1].toInt() == 0) i - 1 else i
                starts.add(at to i + 3)
                i += 3
            } else i++
        }
        if (starts.isEmpty()) return if (data.isEmpty()) emptyList() else listOf(data)
        return starts.mapIndexed { n, (_, from) ->
            val to = if (n + 1 < starts.size) starts[n + 1].first else data.size
            data.copyOfRange(from, to)
        }.filter { it.isNotEmpty() }
    }

    private companion object {
        const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
        const val WIDTH = 640
        const val HEIGHT = 480
        const val BIT_RATE = 600_000
        const val FRAME_RATE = 15
        const val OPEN_TIMEOUT_MS = 5_000L
    }
}
