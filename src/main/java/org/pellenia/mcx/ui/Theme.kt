/*
 * Builds the app's Material 3 theme from a fixed light color scheme, a fixed dark color scheme and
 * a shared set of rounded shapes. PelleniaMcxTheme chooses one of the two schemes from the system
 * dark-mode setting and wraps its content in MaterialTheme. Every composable inside that content
 * then reads its colors and shapes from this theme.
 */
package org.pellenia.mcx.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** User-visible product name. */
const val PRODUCT_NAME = "PELLENIA Core MCX"

/**
 * Light palette with PelleniaColors.Navy as primary; any color role not listed here keeps the
 * lightColorScheme default.
 */
private val LightScheme: ColorScheme =
    lightColorScheme(
        primary = PelleniaColors.Navy,
        onPrimary = Color.White,
        primaryContainer = Color(0xFFD6E3FF),
        onPrimaryContainer = Color(0xFF001B3D),
        secondary = Color(0xFF006A63),
        onSecondary = Color.White,
        secondaryContainer = Color(0xFFC9F0EB),
        onSecondaryContainer = Color(0xFF00201D),
        tertiary = Color(0xFF6A5778),
        onTertiary = Color.White,
        tertiaryContainer = Color(0xFFF2DAFF),
        onTertiaryContainer = Color(0xFF251431),
        background = Color(0xFFF6F8FB),
        onBackground = Color(0xFF191C20),
        surface = Color(0xFFF6F8FB),
        onSurface = Color(0xFF191C20),
        surfaceVariant = Color(0xFFDFE3EB),
        onSurfaceVariant = Color(0xFF43474E),
        outline = Color(0xFF73777F),
        outlineVariant = Color(0xFFC3C7CF),
        surfaceContainer = Color(0xFFEAEEF4),
        surfaceContainerHigh = Color(0xFFE4E8EF),
        surfaceContainerHighest = Color(0xFFDEE3EA),
        surfaceContainerLow = Color(0xFFF0F3F8),
        surfaceContainerLowest = Color.White,
    )

/**
 * Dark palette. Its primary is a teal hex value set here rather than read from PelleniaColors, so
 * changing PelleniaColors.Teal leaves it as it is. Unlisted roles keep the darkColorScheme defaults.
 */
private val DarkScheme: ColorScheme =
    darkColorScheme(
        primary = Color(0xFF5ED8CC),
        onPrimary = Color(0xFF003732),
        primaryContainer = Color(0xFF005049),
        onPrimaryContainer = Color(0xFF7DF5E8),
        secondary = Color(0xFFA9C7FF),
        onSecondary = Color(0xFF003063),
        secondaryContainer = Color(0xFF1C3A5E),
        onSecondaryContainer = Color(0xFFD6E3FF),
        tertiary = Color(0xFFD6BEE4),
        onTertiary = Color(0xFF3B2948),
        tertiaryContainer = Color(0xFF523F5F),
        onTertiaryContainer = Color(0xFFF2DAFF),
        background = Color(0xFF0A1424),
        onBackground = Color(0xFFE1E2E8),
        surface = Color(0xFF0A1424),
        onSurface = Color(0xFFE1E2E8),
        surfaceVariant = Color(0xFF2A3446),
        onSurfaceVariant = Color(0xFFC3C7CF),
        outline = Color(0xFF8D9199),
        outlineVariant = Color(0xFF43474E),
        surfaceContainer = Color(0xFF152134),
        surfaceContainerHigh = Color(0xFF1C283C),
        surfaceContainerHighest = Color(0xFF243146),
        surfaceContainerLow = Color(0xFF111C2E),
        surfaceContainerLowest = Color(0xFF060E1B),
    )

/**
 * Corner radii for small, medium and large components; extraSmall and extraLarge keep the Material
 * defaults.
 */
private val PelleniaShapes =
    Shapes(
        small = RoundedCornerShape(10.dp),
        medium = RoundedCornerShape(16.dp),
        large = RoundedCornerShape(20.dp),
    )

@Composable
fun PelleniaMcxTheme(content: @Composable () -> Unit) {
    // Read during composition, so when the system dark-mode setting changes, the theme recomposes
    // and switches scheme.
    val dark = isSystemInDarkTheme()
    // No typography is passed, so the Material default type scale applies.
    MaterialTheme(
        colorScheme = if (dark) DarkScheme else LightScheme,
        shapes = PelleniaShapes,
        content = content,
    )
}
