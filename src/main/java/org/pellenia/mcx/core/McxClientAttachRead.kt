/*
 * Reads bytes from a stream connection, feeds them to an incremental SIP parser and queues each
 * parsed item on the client's inbox. When reading stops for any reason other than a closed inbox,
 * the flow is reported lost with a reason.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ClosedSendChannelException

import org.pellenia.mcx.core.sip.SipParseException
import org.pellenia.mcx.core.sip.SipStreamParser

/** Reads incoming wire bytes, parses SIP messages and posts them for the flow. */
internal suspend fun McxClient.readLoop(conn: StreamConnection, flow: McxClient.Flow) {
  val parser = SipStreamParser()
  // A 16 KiB buffer is reused on every pass, and the parser gets only its first n bytes.
  val buf = ByteArray(McxClient.READ_BUFFER)
  // Kept when read returns a negative count or the coroutine stops being active.
  var reason = "closed by the server"
  try {
    while (currentCoroutineContext().isActive) {
      val n = conn.read(buf)
      if (n < 0) break
      // One read can yield no items or several, and each is queued in order.
      for (item in parser.feed(buf, 0, n)) inbox.send { onStreamItem(flow, item) }
    }
  } catch (e: SipParseException) {
    reason = "unreadable SIP from the server"; log.log(McxLog.Level.WARN, "flow closed: ${e.message}")
  } catch (e: ClosedSendChannelException) {
    return // the inbox is closed: nothing to post to
  } catch (e: Exception) {
    reason = "read failed"
  }
  postFromIo { flowLost(flow, reason) }
}
