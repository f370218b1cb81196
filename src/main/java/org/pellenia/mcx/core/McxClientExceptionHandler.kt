/*
 * Coroutine exception handler that writes a client error log entry for each failure it handles.
 */
package org.pellenia.mcx.core

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler

/** Logs the type of an exception thrown by a client coroutine. */
internal class McxClientExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val client: McxClient,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    /**
     * Only the exception's simple class name is logged, not its message or stack trace, and the
     * exception is not rethrown.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        client.log.log(McxLog.Level.ERROR, "client task failed: ${exception.javaClass.simpleName}")
    }
}
