/*
 * Drives the platform AudioManager through a call. enterCall takes voice-communication focus,
 * switches to communication mode, routes to the best device and starts watching device changes.
 * exitCall undoes those steps. All state and every routing pass run under one lock, so device
 * callbacks on the main thread cannot interleave with entering or leaving a call. A route is
 * chosen by the fixed preference list. It is applied with the communication-device API on Android
 * 12 (S) and later, and with SCO and speakerphone toggles before that.
 */
package org.pellenia.mcx.android

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Routes the call audio to the hardware at hand — Bluetooth/LE headset,
 * wired/USB headset or speaker — **and** takes the audio focus.
 *
 * An [AudioDeviceCallback] reroutes while the call is active, so a headset plugged in
 * or unplugged during the call is taken into account.
 *
 * Preference: BLE headset > Bluetooth SCO > wired headset > USB headset > speaker.
 *
 * Communication audio uses `IN_COMMUNICATION` mode + a device chosen through
 * `setCommunicationDevice` (API 31+). Before that, Bluetooth goes over SCO and the speaker
 * through `setSpeakerphoneOn`.
 */
class AudioRouting(context: Context) {

    private val audio = context.getSystemService(AudioManager::class.java)
    private val lock = Any()
    /**
     * Gates reroute: a device callback that runs after exitCall has cleared this returns without
     * routing.
     */
    private var active = false          // under `lock`
    /**
     * Tracks whether this class started SCO. stopSco therefore only stops a link it started, and
     * repeated routing passes never start it twice.
     */
    private var sco = false             // under `lock` — SCO on (pre-S path)
    private var focus: AudioFocusRequest? = null   // under `lock`

    // Reroutes when the set changes during the call (a headset plugged or unplugged midway).
    private val devices = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<AudioDeviceInfo>) = reroute()
        override fun onAudioDevicesRemoved(removed: Array<AudioDeviceInfo>) = reroute()
    }

    /** Enters the call: audio focus + communication mode + routing to the best
     *  device + watching plug/unplug (callbacks on the main thread). Idempotent. */
    fun enterCall() {
        synchronized(lock) {
            if (active) return
            active = true
            val f = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                ).build()
            audio.requestAudioFocus(f)
            // The same request object must be passed to abandonAudioFocusRequest, so it is kept
            // until exitCall releases it.
            focus = f
            audio.mode = AudioManager.MODE_IN_COMMUNICATION
            route()
            // Callbacks are posted to the main looper and enter reroute, which waits on the same
            // lock.
            audio.registerAudioDeviceCallback(devices, Handler(Looper.getMainLooper()))
        }
    }

    /** Leaves the call: stops watching devices, clears the routing, returns to normal
     *  mode and abandons the focus. Idempotent. */
    fun exitCall() {
        synchronized(lock) {
            if (!active) return
            active = false
            // Unregistering first stops device callbacks from routing again while the route is
            // being cleared.
            audio.unregisterAudioDeviceCallback(devices)
            clear()
            audio.mode = AudioManager.MODE_NORMAL
            focus?.let { audio.abandonAudioFocusRequest(it) }
            focus = null
        }
    }

    private fun reroute() = synchronized(lock) { if (active) route() }

    private fun route() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val available = audio.availableCommunicationDevices
            // If none of the preferred types is offered, this returns and the current device stays
            // as it is. For example, with only the earpiece and the speaker offered, the speaker
            // is picked, since the earpiece is not in PREFERENCE.
            val byType = pickRoute(available.map { it.type }) ?: return
            val target = available.firstOrNull { it.type == byType } ?: return
            // The callback reroutes on every device change; only a new target is set again.
            if (audio.communicationDevice?.id != target.id) audio.setCommunicationDevice(target)
            AppLog.info("call audio", "device=${routeName(byType)}")
        } else {
            // Before S the choice is made among every reported output device, not a
            // communication-device list.
            val outs = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).map { it.type }
            // A null pick, meaning no preferred output is present, falls to the last branch, which
            // turns off both SCO and the speakerphone. If SCO is chosen but unavailable off-call,
            // this pass changes nothing.
            when (pickRoute(outs)) {
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> {
                    if (!sco && audio.isBluetoothScoAvailableOffCall) {
                        audio.isSpeakerphoneOn = false
                        audio.startBluetoothSco()
                        audio.isBluetoothScoOn = true
                        sco = true
                    }
                }
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> {
                    stopSco()
                    audio.isSpeakerphoneOn = true
                }
                else -> { stopSco(); audio.isSpeakerphoneOn = false } // wired / USB headset
            }
        }
    }

    private fun clear() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) audio.clearCommunicationDevice()
        else { stopSco(); audio.isSpeakerphoneOn = false }
    }

    private fun stopSco() { if (sco) { sco = false; audio.isBluetoothScoOn = false; audio.stopBluetoothSco() } }

    /**
     * pickRoute depends only on the type codes. For example, [BUILTIN_SPEAKER, WIRED_HEADSET,
     * BLUETOOTH_SCO] gives BLUETOOTH_SCO because it comes first in PREFERENCE, and an empty list
     * gives null.
     */
    companion object {
        // Preference order of the output types (most preferred first).
        private val PREFERENCE = listOf(
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        )

        /** The most preferred type present in [types] (order of [PREFERENCE]); null if none. */
        fun pickRoute(types: Collection<Int>): Int? = PREFERENCE.firstOrNull { it in types }

        /**
         * Used only for the log detail; any type not matched here, including the built-in speaker,
         * is named speaker.
         */
        private fun routeName(type: Int) = when (type) {
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_USB_HEADSET -> "headset"
            AudioDeviceInfo.TYPE_BLE_HEADSET -> "bluetooth-le"
            else -> "speaker"
        }
    }
}
