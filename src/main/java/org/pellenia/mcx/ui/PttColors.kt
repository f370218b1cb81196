/*
 * Holds one fixed, fully opaque ARGB colour for each PTT indicator state as shared constants.
 */
package org.pellenia.mcx.ui

import androidx.compose.ui.graphics.Color

/** Colours for the PTT indicator states. */
object PttColors {
    val Talking: Color = Color(0xFF2E7D32)
    val Waiting: Color = Color(0xFFF9A825)
    val Idle: Color = Color(0xFF1565C0)
}
