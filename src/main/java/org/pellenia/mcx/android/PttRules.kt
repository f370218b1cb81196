package org.pellenia.mcx.android

import android.view.KeyEvent

/**
 * Turns key events into PTT actions. In [PttMode.Hold] a key pressed talks until released; in
 * [PttMode.Toggle] each press starts or stops talking. Auto-repeats of a held key do nothing.
 */
object PttRules {
    /** The headset's media buttons, PTT when [PttKeyConfig.mediaButton] is on. */
    private val MEDIA_KEYS = setOf(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)

    /** Keys the system or navigation needs; they cannot be taught as PTT. */
    private val RESERVED = setOf(
        KeyEvent.KEYCODE_UNKNOWN, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME,
        KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_MENU,
    )

    fun teachable(code: Int): Boolean = code !in RESERVED && !KeyEvent.isModifierKey(code)

    /** A taught key; null for other keys and for events that change nothing. */
    fun onKey(config: PttKeyConfig, code: Int, down: Boolean, repeat: Int): PttAct? =
        if (code in config.keyCodes) act(config.mode, down, repeat) else null

    /** A media button from the headset; null when media buttons are not PTT or nothing changes. */
    fun onMediaButton(config: PttKeyConfig, code: Int, down: Boolean, repeat: Int): PttAct? =
        if (config.mediaButton && code in MEDIA_KEYS) act(config.mode, down, repeat) else null

    private fun act(mode: PttMode, down: Boolean, repeat: Int): PttAct? = when {
        down && repeat > 0 -> null
        mode == PttMode.Toggle -> if (down) PttAct.Toggle else null
        else -> if (down) PttAct.Press else PttAct.Release
    }
}
