package org.pellenia.mcx.android

import android.content.Context

/** Keeps the [PttKeyConfig] in private SharedPreferences. */
class PttKeyStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun load(): PttKeyConfig {
        val defaults = PttKeyConfig()
        return PttKeyConfig(
            keyCodes = prefs.getStringSet(KEYS, emptySet()).orEmpty().mapNotNull { it.toIntOrNull() }.toSet(),
            mode = PttMode.entries.firstOrNull { it.name == prefs.getString(MODE, null) } ?: defaults.mode,
            mediaButton = prefs.getBoolean(MEDIA, defaults.mediaButton),
        )
    }

    /** Synchronous: a service told to reload right after reads the new set. */
    fun save(config: PttKeyConfig) {
        prefs.edit()
            .putStringSet(KEYS, config.keyCodes.map { it.toString() }.toSet())
            .putString(MODE, config.mode.name)
            .putBoolean(MEDIA, config.mediaButton)
            .commit()
    }

    private companion object {
        const val PREFS = "pellenia-mcx-ptt"
        const val KEYS = "keys"
        const val MODE = "mode"
        const val MEDIA = "media"
    }
}
