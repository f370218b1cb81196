/*
 * Forwards the flow's outgoing bytes to its connection until they run out or a write throws.
 */
package org.pellenia.mcx.core

/** Pumps outgoing wire bytes for the flow; a broken write means the flow is gone. */
internal suspend fun McxClient.pumpWrites(flow: McxClient.Flow, conn: StreamConnection) {
  try {
    // Ends quietly when flow.out is exhausted; only an exception reports the loss.
    for (bytes in flow.out) conn.write(bytes)
  } catch (e: Exception) {
    postFromIo { flowLost(flow, "write failed") }
  }
}
