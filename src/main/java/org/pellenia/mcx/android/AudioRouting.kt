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
 * Roteamento do áudio da chamada para o hardware disponível — fone Bluetooth/LE,
 * headset com cabo/USB ou alto-falante — **e** aquisição do foco de áudio.
 *
 * Um [AudioDeviceCallback] re-roteia enquanto a chamada está ativa, então um fone plugado
 * ou desplugado no meio da chamada é levado em conta.
 *
 * Preferência: headset BLE > Bluetooth SCO > fone com cabo > headset USB > alto-falante.
 *
 * O áudio de comunicação usa modo `IN_COMMUNICATION` + um dispositivo escolhido via
 * `setCommunicationDevice` (API 31+). Antes disso, Bluetooth vai por SCO e o alto-falante
 * por `setSpeakerphoneOn`.
 */
class AudioRouting(context: Context) {

    private val audio = context.getSystemService(AudioManager::class.java)
    private val lock = Any()
    /**
     * Gates reroute: a device callback that runs after exitCall has cleared this returns without
     * routing.
     */
    private var active = false          // sob `lock`
    /**
     * Tracks whether this class started SCO. stopSco therefore only stops a link it started, and
     * repeated routing passes never start it twice.
     */
    private var sco = false             // sob `lock` — SCO ligado (caminho pré-S)
    private var focus: AudioFocusRequest? = null   // sob `lock`

    // Re-roteia se o conjunto muda durante a chamada (plugar/desplugar o fone no meio).
    private val devices = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<AudioDeviceInfo>) = reroute()
        override fun onAudioDevicesRemoved(removed: Array<AudioDeviceInfo>) = reroute()
    }

    /** Entra na chamada: foco de áudio + modo de comunicação + roteamento ao melhor
     *  dispositivo + observação de plug/unplug (callbacks na thread principal). Idempotente. */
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

    /** Sai da chamada: para de observar dispositivos, limpa o roteamento, volta ao modo
     *  normal e abandona o foco. Idempotente. */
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
            // O callback re-roteia a cada mudança de dispositivo; só reatribui se o alvo mudou.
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
                else -> { stopSco(); audio.isSpeakerphoneOn = false } // fone com cabo / USB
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
        // Ordem de preferência dos tipos de saída (do mais preferido ao menos).
        private val PREFERENCE = listOf(
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_HEADSET,
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER,
        )

        /** Maior preferência presente em [types] (ordem de [PREFERENCE]); null se nenhuma. */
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
