/*
 * Supplies emergency colors for composables: one fixed red accent, plus surface and text colors
 * re-chosen on every read from the system dark-theme setting, so those getters can only be called
 * from composable code.
 */
package org.pellenia.mcx.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color

// Emergency-affordance hues. Surfaces follow the system dark theme; the accent red stays fixed.
object EmergencyColors {
    /**
     * Stored once and returned unchanged by red in both themes.
     */
    private val Red = Color(0xFFC62828)
    /** Solid emergency red for accents (icons, arrows, border, buttons). */
    val red: Color get() = Red
    /** Emergency-tinted surface (card/banner fill). */
    val container: Color @Composable @ReadOnlyComposable get() =
        if (isSystemInDarkTheme()) Color(0xFF5C1414) else Color(0xFFFFEBEE)
    /** Primary text on [container]. */
    val onContainer: Color @Composable @ReadOnlyComposable get() =
        if (isSystemInDarkTheme()) Color(0xFFFFDAD6) else Color(0xFFB71C1C)
    /** Secondary text on [container]. */
    val muted: Color @Composable @ReadOnlyComposable get() =
        if (isSystemInDarkTheme()) Color(0xFFD8B4B0) else Color(0xFF5F6368)
}
