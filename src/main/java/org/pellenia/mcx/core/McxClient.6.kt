/*
 * Keeps one TLS flow to a SIP server. It connects with a timeout and attaches the connection as
 * the current Flow. Socket events become closures posted to an inbox, so they act on client state
 * only in the order they are queued. When the flow drops or registration fails, the client clears
 * its registration timers, fails waiting requests and publishes the failure through the state
 * flow. While registration is still wanted and a token is held, it schedules one jittered
 * exponential-backoff retry.
 */
package org.pellenia.mcx.core

import java.util.HashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.pellenia.mcx.core.sip.SipResponse

public class McxClient {
  private var bindingEndsAt: Long?
  private var pingAt: Long?
  private var pongBy: Long?
  private var reRegisterAt: Long?
  private var reconnectAt: Long?
  private var reconnecting: Boolean
  private var registered: Boolean

  private val config: ClientConfig
  private val connector: StreamConnector
  private val udp: UdpFactory
  private val clock: () -> Long
  private val log: McxLog
  private val io: CoroutineDispatcher
  private val cs: CoroutineScope
  private val inbox: Channel<() -> Unit>
  private val _state: MutableStateFlow<ClientState>
  private var reconnectDelay: Long

  private var flow: McxClient.Flow?
  private var token: String?

  private var rejoinGroup: String?

  private var wantRegistered: Boolean

  private var call: McxClient.Call?

  private val pending: HashMap<String, Pending>

  /** A request awaiting its response until [deadline]. */
  private class Pending(
    val method: String,
    val deadline: Long,
    val done: (Result<SipResponse>) -> Unit,
  )

  /**
   * The flow check and the attach are two separate inActor calls with the connect between them, so
   * another flow can appear in the gap; attach then closes the new connection. If attach throws
   * McxException, the connection is closed before rethrowing so it is not left open.
   */
  private suspend fun connectIfNeeded() {
    if (inActor<Boolean> { flow != null })
        return
    val connection = connect()
    try {
      inActor { attach(connection) }
    } catch (cause: McxException) {
      runCatching { connection.close() }
      throw cause
    }
  }

  private suspend fun connect(): StreamConnection {
    // Any exception from the connector becomes a 503 McxException carrying only the exception's
    // class name; a null from the 10 000 ms timeout becomes a 503 with "timed out".
    val connection = try {
      withTimeoutOrNull<StreamConnection?>(10_000L) {
        connector.connect(config.sipHost, config.sipPort)
      }
    } catch (cause: Exception) {
      throw McxException(503, "no TLS connection to the server: ${cause.javaClass.simpleName}")
    }
    if (connection == null)
      throw McxException(503, "no TLS connection to the server: timed out")
    return connection
  }

  private fun attach(connection: StreamConnection): Boolean {
    if (flow != null) {
      runCatching { connection.close() }
      return false
    }
    val f = Flow(connection)
    flow = f
    // One job runs the flow's receive loop; the second drains the connection's messages into the
    // inbox.
    f.jobs += cs.launch(io, block = { f.receiveLoop() })
    f.jobs += cs.launch(io) {
      for (message in connection.messages)
        postQuietly {
          // Messages from a flow that has since been replaced or cleared are dropped by this
          // identity check.
          if (flow !== f) return@postQuietly
          f.watchdog.markHeard(now)
          f.observeNetwork(message)
          onMessage(f, message)
        }
      // Once the message channel ends, the last write error picks the outcome: a
      // ServerTlsException disables the client, anything else reports this flow as lost.
      // getAndSet(null) consumes the error so it is acted on once.
      val cause = connection.lastWriteError.getAndSet(null)
      if (cause is ServerTlsException)
        postQuietly { disable(cause.reason) }
      else
        postQuietly { flowLost(f, cause?.message ?: "connection closed") }
    }
    log.log(McxLog.Level.INFO, "TLS flow up to ${config.sipHost}:${config.sipPort}")
    return true
  }

  /**
   * Posts [block] to the inbox without suspending; it is dropped if the inbox is full or closed.
   */
  private fun postQuietly(block: () -> Unit) {
    inbox.trySend(block)
  }

  private fun openUdp(): UdpChannel {
    return try {
      udp.open()
    } catch (cause: Exception) {
      throw McxException(0, "no UDP socket: ${cause.javaClass.simpleName}")
    }
  }

  /** Accepts only a compact JWS: three base64url parts of 16 to 16384 characters in all. */
  private fun checkToken(t: String) {
    require(
      t.length in 16..16384 &&
        t.count { it == '.' } == 2 &&
        t.all { (it.isLetterOrDigit() && it < '\u0080') || it in "-_." }
    ) { "the access token is not a compact JWS" }
  }

  /** Accepts a sip: or sips: URI with a user part, no longer than 256 printable ASCII characters. */
  private fun checkUri(u: String) {
    // Control characters, space, DEL and above, and the characters <>", are all rejected, so
    // "sip:1000@host" passes and "sip:1000 @host" does not.
    require(
      u.length <= 256 &&
        (u.startsWith("sip:") || u.startsWith("sips:")) &&
        '@' in u &&
        u.none { it <= ' ' || it >= '\u007f' || it in "<>\"," }
    ) { "not a SIP URI" }
  }

  private val now: Long
    get() = clock()

  private fun closeFlow(f: Flow) {
    if (flow === f) flow = null
    f.close()
    // Fail every request still waiting for a response on this flow.
    val waiting = pending.values.toList()
    pending.clear()
    for (call in waiting)
      call.done(Result.failure(McxException(503, "connection lost")))
  }

  /**
   * Posts [block] to the inbox, suspending while it is full. Nothing is delivered once the
   * inbox is closed.
   */
  internal suspend fun postFromIo(block: () -> Unit) {
    try {
      inbox.send(block)
    } catch (closed: ClosedSendChannelException) {
      // the client was closed: nothing to deliver
    }
  }

  /**
   * The TLS flow [f] was lost. Ignored unless it is the current flow; otherwise ends the calls,
   * closes the flow and schedules a reconnect while registration is wanted.
   */
  private fun flowLost(f: Flow, reason: String) {
    if (flow !== f) return
    log.log(McxLog.Level.WARN, "TLS flow lost: $reason")
    // A flow that stayed up long enough resets the backoff. The group of a chat call is kept
    // so that it can be rejoined later.
    if (now - f.upSince >= RECONNECT_STABLE_AFTER) reconnectDelay = RECONNECT_DELAY_MIN
    val c = call
    if (c != null && c.kind == CallKind.Chat) rejoinGroup = c.group
    endCall("call ended: connection lost")
    endVideo("video call ended: connection lost")
    dropVideoInvited()
    val wasRegistered = registered
    registered = false
    reRegisterAt = null
    bindingEndsAt = null
    pingAt = null
    pongBy = null
    closeFlow(f)
    // The Failed state is published only if the client was registered or meant to be.
    if (wasRegistered || wantRegistered) {
      _state.update { it.copy(registration = Registration.Failed, errorMessage = "connection lost", errorCode = 503) }
    }
    if (wantRegistered && token != null) scheduleRetry()
  }

  /** The registration failed: an error that is not transient stops the retries. */
  private fun registerFailed(error: McxException) {
    registered = false
    reRegisterAt = null
    // Only a code that transient rejects clears wantRegistered, which also stops the retry
    // scheduled at the end.
    if (!transient(error.code)) {
      wantRegistered = false
      rejoinGroup = null
      setRetry(null)
    }
    _state.update { it.copy(registration = Registration.Failed, errorMessage = error.message, errorCode = error.code) }
    if (wantRegistered && token != null) scheduleRetry()
  }

  private fun scheduleRetry() {
    // A pending timer or a reconnect in progress blocks a second schedule.
    if (reconnectAt != null || reconnecting) return // one timer only
    val base = reconnectDelay
    // With base 1 000 the wait is 500 to 999 ms and the next base becomes 2 000. From base 16 000
    // the next base is capped at 30 000, after which each wait falls between 15 000 and 29 999 ms.
    val wait = base / 2 + (Math.random() * (base / 2)).toLong() // jitter
    reconnectDelay = minOf(base * 2, RECONNECT_DELAY_MAX)
    setRetry(now + wait)
  }

  private fun setRetry(at: Long?) {
    // Passing null cancels the timer and also publishes the null to observers.
    reconnectAt = at
    _state.update { it.copy(reconnectAt = at) }
  }

  companion object {
    // Reconnect backoff in milliseconds: doubles with jitter up to RECONNECT_DELAY_MAX; a flow
    // that stayed up for RECONNECT_STABLE_AFTER resets it to RECONNECT_DELAY_MIN.
    private const val RECONNECT_DELAY_MIN = 1_000L
    private const val RECONNECT_DELAY_MAX = 30_000L
    private const val RECONNECT_STABLE_AFTER = 60_000L
  }
}
