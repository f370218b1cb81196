/*
 * Turns provisioning storage failures into a Result, using the view model's application context.
 */
package org.pellenia.mcx.ui

import android.app.Application
import org.pellenia.mcx.android.Provisioning

/**
 * Saves a setup code to provisioning storage. On success the `Result` wraps the saved
 * [Provisioning]; on failure it wraps the thrown error.
 */
fun saveProvisioning(model: McxViewModel, code: String): Result<Provisioning> = try {
    Result.success(Provisioning.save(model.getApplication<Application>(), code))
} catch (e: Throwable) {
    // Catches any Throwable, not only exceptions, so nothing is thrown to the caller.
    Result.failure(e)
}
