/*
 * Downloads a data file's URL into a chosen content Uri by opening it for writing and streaming
 * through a files client built from the provisioning, returning download's Long.
 */
package org.pellenia.mcx.android

import android.net.Uri
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import org.pellenia.mcx.core.DataFile

internal class DownloadJob(
    private val service: McxService,
    private val dest: Uri,
    private val provisioning: Provisioning,
    private val session: Session,
    private val file: DataFile,
) : suspend (CoroutineScope) -> Long {

    override suspend fun invoke(scope: CoroutineScope): Long {
        // Mode "wt" truncates the target, so an older, longer file leaves no stale tail.
        val output = service.contentResolver.openOutputStream(dest, "wt")
            ?: throw IOException("the place chosen cannot be written")
        // use closes the stream even when download throws.
        return output.use { stream -> FilesClient(provisioning).download(session, file.url, stream) }
    }
}
