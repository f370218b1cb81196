/*
 * As the CoroutineExceptionHandler element of a coroutine context, it logs failures that no
 * launched task handled itself.
 */
package org.pellenia.mcx.android

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/** Last-ditch log for a task that fails outside its own handling. */
internal class ServiceExceptionHandler : AbstractCoroutineContextElement(CoroutineExceptionHandler),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        AppLog.failure("service task failed", exception)
    }
}
