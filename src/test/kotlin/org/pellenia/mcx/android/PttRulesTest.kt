/*
 * Tests the rules that turn hardware keys into PTT acts. Each sequence is a down, a repeated down
 * and an up. A taught key and the headset media button both follow the configured hold or toggle
 * mode. The media button can be switched off, and taught keys do not count as media buttons. It
 * also checks which keys may be taught and that PttKeyStore persists the configuration.
 */
package org.pellenia.mcx.android

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_CAMERA
import android.view.KeyEvent.KEYCODE_HEADSETHOOK
import android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
import android.view.KeyEvent.KEYCODE_VOLUME_DOWN
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Hardware PTT: taught keys and the headset button, held or toggled. */
@RunWith(RobolectricTestRunner::class)
class PttRulesTest {
    /**
     * Only volume-down is taught. The default mode behaves as hold, and toggle is the same config
     * with Toggle mode.
     */
    private val hold = PttKeyConfig(keyCodes = setOf(KEYCODE_VOLUME_DOWN))
    private val toggle = hold.copy(mode = PttMode.Toggle)

    /** Down, a repeat of it, up. */
    private fun presses(act: (Boolean, Int) -> PttAct?) = listOf(act(true, 0), act(true, 1), act(false, 0))

    @Test fun holdTalksWhileDownAndToggleOnEachPress() {
        // Hold gives Press on the first down and Release on the up. Toggle gives one Toggle per
        // press. A repeat (count 1) yields nothing, and an untaught key yields nothing at all.
        assertEquals(listOf(PttAct.Press, null, PttAct.Release), presses { d, r -> PttRules.onKey(hold, KEYCODE_VOLUME_DOWN, d, r) })
        assertEquals(listOf(PttAct.Toggle, null, null), presses { d, r -> PttRules.onKey(toggle, KEYCODE_VOLUME_DOWN, d, r) })
        assertEquals(listOf(null, null, null), presses { d, r -> PttRules.onKey(hold, KEYCODE_CAMERA, d, r) })
    }

    @Test fun mediaButtonFollowsTheModeAndItsSwitch() {
        assertEquals(listOf(PttAct.Press, null, PttAct.Release), presses { d, r -> PttRules.onMediaButton(hold, KEYCODE_HEADSETHOOK, d, r) })
        assertEquals(listOf(PttAct.Toggle, null, null), presses { d, r -> PttRules.onMediaButton(toggle, KEYCODE_MEDIA_PLAY_PAUSE, d, r) })
        assertNull(PttRules.onMediaButton(hold.copy(mediaButton = false), KEYCODE_HEADSETHOOK, true, 0))
        // A taught key is not a media button.
        assertNull(PttRules.onMediaButton(hold, KEYCODE_VOLUME_DOWN, true, 0))
    }

    @Test fun taughtKeysAreKeptAndBackCannotBeTaught() {
        assertTrue(PttRules.teachable(KEYCODE_CAMERA))
        assertFalse(PttRules.teachable(KEYCODE_BACK))
        val store = PttKeyStore(ApplicationProvider.getApplicationContext())
        // A store that has never saved returns the default config.
        assertEquals(PttKeyConfig(), store.load())
        store.save(toggle.copy(mediaButton = false))
        // A fresh store instance reads the saved value back, so it comes from preferences and not
        // from memory.
        assertEquals(toggle.copy(mediaButton = false), PttKeyStore(ApplicationProvider.getApplicationContext()).load())
    }
}
