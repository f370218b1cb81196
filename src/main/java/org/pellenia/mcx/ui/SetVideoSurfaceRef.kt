/*
 * Forwards a nullable Surface to McxViewModel.setVideoSurface, so null passes through as well.
 */
package org.pellenia.mcx.ui

import android.view.Surface

internal class SetVideoSurfaceRef(private val viewModel: McxViewModel) : (Surface?) -> Unit {
    override fun invoke(surface: Surface?) = viewModel.setVideoSurface(surface)
}
