/*
 * Captures every argument of McxClient.sendPayload in a no-argument function, so the send can be
 * queued and carried out later by whoever invokes it.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.CompletableDeferred

import kotlin.jvm.functions.Function3

import org.pellenia.mcx.core.mcdata.MsgId

/** Actor message: hands a payload with its message id, data file and callback to [client]. */
class SendPayloadStep(val client: McxClient, val deferred: CompletableDeferred<Result<Unit>>, val key: String, val msgId: MsgId, val flag: Boolean, val text: String, val dataFile: DataFile?, val callback: Function3<Any?, Any?, Any?, Unit>?, val payload: ByteArray) : () -> Unit {
  /**
   * Each invocation makes a new sendPayload call, so running it twice sends twice.
   */
  override fun invoke() {
    client.sendPayload(deferred, key, msgId, flag, text, dataFile, callback, payload)
  }
}
