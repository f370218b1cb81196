/*
 * Fixed brand colors and three connection-state colors; Navy is also the light theme's primary.
 */
package org.pellenia.mcx.ui

import androidx.compose.ui.graphics.Color

/** Core palette. */
object PelleniaColors {
    val Navy = Color(0xFF0B2545)
    val Teal = Color(0xFF13A89E)
    val Online = Color(0xFF2E7D32)
    val Connecting = Color(0xFFF9A825)
    val Offline = Color(0xFF8A94A6)
}
