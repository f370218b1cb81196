/*
 * Captures every argument of McxClient.sendPayload in a no-argument function, so the send can be
 * queued and carried out later by whoever invokes it.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.CompletableDeferred

import org.pellenia.mcx.core.mcdata.MsgId
import org.pellenia.mcx.core.mcdata.Signalling

/** Actor message: hands a payload with its message id, data file and callback to [client]. */
class SendPayloadStep(val client: McxClient, val deferred: CompletableDeferred<DataMessage>, val key: String, val msgId: MsgId, val flag: Boolean, val text: String?, val dataFile: DataFile?, val callback: (MsgId, MsgId, Long) -> Signalling, val payload: ByteArray?) : () -> Unit {
  /**
   * Each invocation makes a new sendPayload call, so running it twice sends twice.
   */
  override fun invoke() {
    client.sendPayload(deferred, key, msgId, flag, text, dataFile, callback, payload)
  }
}
