/*
 * Callbacks a video screen calls for user actions; the two surface callbacks take a nullable
 * Surface, and preview and flip default to doing nothing.
 */
package org.pellenia.mcx.ui

import android.view.Surface

class VideoActions(
    val onBack: () -> Unit,
    val onJoin: (groupUri: String) -> Unit,
    val onStart: (uri: String) -> Unit,
    val onTransmit: (on: Boolean) -> Unit,
    val onLeave: () -> Unit,
    val onSurface: (Surface?) -> Unit,
    /** Surface for the local camera preview. */
    val onPreview: (Surface?) -> Unit = {},
    /** Flips the camera. */
    val onFlip: () -> Unit = {},
)
