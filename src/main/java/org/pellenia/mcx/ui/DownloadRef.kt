/*
 * Passes a message id and destination Uri, in that order, to McxViewModel.download.
 */
package org.pellenia.mcx.ui

import android.net.Uri

internal class DownloadRef(private val viewModel: McxViewModel) : (String, Uri) -> Unit {
    override fun invoke(id: String, dest: Uri) = viewModel.download(id, dest)
}
