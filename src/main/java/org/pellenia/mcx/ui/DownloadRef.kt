/*
 * Passes a path string and destination Uri, in that order, to McxViewModel.download.
 */
package org.pellenia.mcx.ui

import android.net.Uri

internal class DownloadRef(private val viewModel: McxViewModel) : (String, Uri) -> Unit {
    override fun invoke(path: String, dest: Uri) = viewModel.download(path, dest)
}
