/*
 * Forwards a nullable Surface, null included, to McxViewModel.setCameraPreview on each invocation.
 */
package org.pellenia.mcx.ui

import android.view.Surface

internal class SetCameraPreviewRef(private val viewModel: McxViewModel) : (Surface?) -> Unit {
    override fun invoke(surface: Surface?) = viewModel.setCameraPreview(surface)
}
