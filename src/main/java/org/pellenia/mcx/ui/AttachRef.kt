/*
 * Forwards the Uri argument unchanged to McxViewModel.attach each time it is invoked.
 */
package org.pellenia.mcx.ui

import android.net.Uri

internal class AttachRef(private val viewModel: McxViewModel) : (Uri) -> Unit {
    override fun invoke(uri: Uri) = viewModel.attach(uri)
}
