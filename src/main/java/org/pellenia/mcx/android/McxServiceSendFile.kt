/*
 * Helpers for sending a picked file: one describes it, the other streams its content to
 * FilesClient, and use closes the stream whether upload returns or throws.
 */
package org.pellenia.mcx.android

import android.net.Uri

internal fun McxService.describeSentFile(uri: Uri): Pair<String, Long> = describeFile(uri)

/** Read the picked file and upload it; null when the provider cannot open the stream. */
internal suspend fun McxService.uploadFile(
    uri: Uri,
    prov: Provisioning,
    s: Session,
    size: Long,
    name: String,
    type: String,
): FilesClient.Uploaded? =
    contentResolver.openInputStream(uri)?.use { stream ->
        FilesClient(prov).upload(s, stream, size, name, type)
    }
