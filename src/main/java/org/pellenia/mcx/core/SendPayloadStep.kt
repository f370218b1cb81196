/*
 * Captures every argument of McxClient.sendPayload in a no-argument function, so the send can be
 * queued and carried out later by whoever invokes it.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.CompletableDeferred

import org.pellenia.mcx.core.mcdata.MsgId
import org.pellenia.mcx.core.mcdata.Signalling

/** Actor message: hands a payload with its message id, data file and signalling builder to [client]. */
class SendPayloadStep(val client: McxClient, val done: CompletableDeferred<DataMessage>, val to: String, val id: MsgId, val group: Boolean, val text: String?, val file: DataFile?, val signalling: (MsgId, MsgId, Long) -> Signalling, val payload: ByteArray?) : () -> Unit {
  /**
   * Each invocation makes a new sendPayload call, so running it twice sends twice.
   */
  override fun invoke() {
    client.sendPayload(done, to, id, group, text, file, signalling, payload)
  }
}
