/*
 * Tests McxClient's SIP registration and its handling of incoming requests without a network.
 * Server hands out a Pipe on every connect, and the test reads the client's requests and writes
 * replies through that pipe. Everything runs on runTest's virtual clock, passed in as the client's
 * clock and io dispatcher, so refresh times, backoff and transaction timeouts can be asserted to
 * the millisecond. NoUdp, Mic and Speaker satisfy the media interfaces and do nothing. Several
 * tests first call registered(), which answers the first REGISTER with a 3600 s grant and returns
 * the open Pipe.
 */
package org.pellenia.mcx.core

import java.util.Base64
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.pellenia.mcx.core.sip.Header
import org.pellenia.mcx.core.sip.SipMessage
import org.pellenia.mcx.core.sip.SipRequest
import org.pellenia.mcx.core.sip.SipResponse
import org.pellenia.mcx.core.sip.SipStreamParser
import org.pellenia.mcx.core.sip.StreamItem
import org.pellenia.mcx.core.sip.responseTo

/** The client's SIP state machine against an in-memory server, on virtual time. */
class McxClientTest {
    private val me = "sip:alice@example.org"
    private val token = jwt(10_000_000L)

    @Test
    fun registersWithBearerTokenAndRefreshesBeforeExpiry() = runTest {
        val server = Server()
        val c = client(server)
        val reg = async { c.register(token, me) }
        val conn = server.conns.receive()
        val r1 = conn.next() as SipRequest
        assertEquals("REGISTER", r1.method)
        assertEquals("Bearer $token", r1.header("Authorization"))
        // The client asks for 3600 s.
        assertEquals("3600", r1.header("Expires"))
        assertTrue(r1.header("Contact")!!.contains("+sip.instance"))
        // The server grants 100 s on our Contact, less than asked.
        conn.send(ok(r1, 100))
        reg.await()
        assertEquals(Registration.Registered, c.state.value.registration)
        // The refresh comes at 80 % of the granted time, with the next CSeq.
        val r2 = conn.next() as SipRequest
        assertEquals("REGISTER", r2.method)
        // 100 s granted times 0.8 is 80 s, read as 80,000 ms on a virtual clock that started at 0.
        assertEquals(80_000L, currentTime)
        assertEquals(r1.cseq!!.first + 1, r2.cseq!!.first)
    }

    @Test
    fun refusalStopsRetriesWhileNoAnswerEndsIn408AndIsRetried() = runTest {
        val server = Server()
        val c = client(server)
        // runCatching keeps the expected failure inside the deferred, so await returns it instead
        // of throwing.
        val refused = async { runCatching { c.register(token, me) } }
        val conn = server.conns.receive()
        conn.send(responseTo(conn.next() as SipRequest, 403, "Forbidden", "srv"))
        assertEquals(403, (refused.await().exceptionOrNull() as McxException).code)
        assertEquals(Registration.Failed, c.state.value.registration)
        assertEquals(403, c.state.value.failureCode)
        // After a 403 no retry time is set.
        assertNull(c.state.value.retryAt)
        // Two minutes of virtual time pass with nothing sent and no new connection made.
        advanceTimeBy(120_000)
        assertTrue(conn.toServer.isEmpty && server.conns.isEmpty)

        val server2 = Server()
        val c2 = client(server2)
        val unanswered = async { runCatching { c2.register(token, me) } }
        val conn2 = server2.conns.receive()
        val start = currentTime
        // The REGISTER is read and never answered.
        conn2.next()
        val e = unanswered.await().exceptionOrNull() as McxException
        assertEquals(408, e.code)
        // The 408 comes exactly TRANSACTION_TIMEOUT_MS after the request, on virtual time.
        assertEquals(start + McxClient.TRANSACTION_TIMEOUT_MS, currentTime)
        assertNotNull(c2.state.value.retryAt)
        // The retry registers again on the flow that is still up.
        assertEquals("REGISTER", (conn2.next() as SipRequest).method)
    }

    @Test
    fun droppedConnectionIsRetriedWithGrowingBackoff() = runTest {
        val server = Server()
        val c = client(server)
        var conn = registered(server, c)
        // Two drops in a row, with bases of 1 s and then 2 s: the backoff doubles.
        for (base in listOf(1_000L, 2_000L)) {
            val dropped = currentTime
            conn.close()
            // runCurrent lets the client see the closed pipe before its state is read.
            runCurrent()
            val s = c.state.value
            assertEquals(Registration.Failed, s.registration)
            assertEquals(503, s.failureCode)
            // Jittered: half the base up to the base.
            assertTrue(s.retryAt!! - dropped in base / 2 until base)
            // Receiving suspends until the retry connects, which moves virtual time forward to
            // retryAt.
            conn = server.conns.receive()
            assertEquals(s.retryAt, currentTime)
            val r = conn.next() as SipRequest
            assertEquals("REGISTER", r.method)
            conn.send(ok(r, 3600))
            runCurrent()
            assertEquals(Registration.Registered, c.state.value.registration)
        }
    }

    @Test
    fun incomingRequestsAreAnswered() = runTest {
        val server = Server()
        val c = client(server)
        val conn = registered(server, c)
        conn.send(request("OPTIONS", "opt-1"))
        val options = conn.next() as SipResponse
        assertEquals(200, options.code)
        assertEquals("opt-1", options.callId)
        assertTrue(options.header("Allow")!!.contains("MESSAGE"))
        // A BYE that matches no dialog, even one without a Call-ID, gets 481.
        conn.send(request("BYE", null))
        assertEquals(481, (conn.next() as SipResponse).code)
        conn.send(request("SUBSCRIBE", "sub-1"))
        // SUBSCRIBE is not handled and gets 501.
        assertEquals(501, (conn.next() as SipResponse).code)
    }

    @Test
    fun unregisterKeepsMessagesAndAlerts() = runTest {
        val server = Server()
        val c = client(server)
        // Restored before registering, with ids of 32 characters; the message must still be there
        // after unregister.
        val kept = DataMessage("1".repeat(32), "2".repeat(32), "sip:bob@example.org", false, "sip:bob@example.org", false, "hi", null, 1L, DataStatus.Received)
        c.restoreMessages(listOf(kept))
        val conn = registered(server, c)
        val unreg = async { c.unregister() }
        val r = conn.next() as SipRequest
        // Expires 0 asks the server to remove the binding.
        assertEquals("0", r.header("Expires"))
        conn.send(ok(r, 0))
        unreg.await()
        assertEquals(Registration.Unregistered, c.state.value.registration)
        assertEquals(listOf(kept), c.state.value.messages)
    }

    /**
     * Registers c, answers the first REGISTER with a 3600 s grant and returns the pipe for further
     * exchanges.
     */
    private suspend fun TestScope.registered(server: Server, c: McxClient): Pipe {
        val reg = async { c.register(token, me) }
        val conn = server.conns.receive()
        conn.send(ok(conn.next() as SipRequest, 3600))
        reg.await()
        return conn
    }

    /**
     * Clock and io both follow testScheduler, and backgroundScope is cancelled when runTest ends,
     * so the client's loops do not keep the test running.
     */
    private fun TestScope.client(server: Server) = McxClient(
        ClientConfig("127.0.0.1", 5061, "example.org", "sip:mcptt@example.org"),
        server, NoUdp, Mic, Speaker, backgroundScope,
        clock = { testScheduler.currentTime },
        io = StandardTestDispatcher(testScheduler),
    )

    /**
     * Echoes the request's Contact with an expires parameter, the form in which the tests give the
     * granted time.
     */
    private fun ok(r: SipRequest, expires: Int) =
        responseTo(r, 200, "OK", "srv", listOf(Header("Contact", r.header("Contact") + ";expires=$expires")))

    /**
     * Builds a request as if from the server; a null callId leaves the Call-ID header out
     * entirely.
     */
    private fun request(method: String, callId: String?) = SipRequest(
        method, "sip:c@127.0.0.1",
        listOfNotNull(
            Header("Via", "SIP/2.0/TLS 127.0.0.1;branch=z9hG4bK-$method"),
            Header("From", "<sip:mcptt@example.org>;tag=s1"),
            Header("To", "<$me>"),
            callId?.let { Header("Call-ID", it) },
            Header("CSeq", "1 $method"),
        ),
    )

    private fun jwt(exp: Long): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        fun part(s: String) = b64.encodeToString(s.toByteArray())
        // The signature part is a fixed string; only the header and claims are read here.
        return part("""{"alg":"RS256"}""") + "." + part("""{"sub":"alice","exp":$exp}""") + "." + part("signature")
    }

    /** The server's end of one TLS flow: what the client writes, parsed; what it reads, queued. */
    class Pipe : StreamConnection {
        /**
         * Unlimited channels, so send's trySend and write never wait while the pipe is open.
         */
        val toClient = Channel<ByteArray>(Channel.UNLIMITED)
        val toServer = Channel<ByteArray>(Channel.UNLIMITED)
        private val parser = SipStreamParser()
        private val got = ArrayDeque<SipMessage>()
        override val remoteIp = "127.0.0.1"
        override val localIp = "127.0.0.1"

        override suspend fun write(bytes: ByteArray) = toServer.send(bytes)

        override suspend fun read(buffer: ByteArray): Int {
            // A closed toClient reads as -1, end of stream, which is how close() shows up to the
            // client as a dropped connection.
            val b = toClient.receiveCatching().getOrNull() ?: return -1
            b.copyInto(buffer)
            return b.size
        }

        override fun close() {
            toClient.close()
            toServer.close()
        }

        /** The next SIP message from the client; keep-alive pings are skipped. */
        suspend fun next(): SipMessage {
            while (got.isEmpty()) {
                // Feeds raw chunks until at least one whole message is parsed; other stream items
                // are dropped, and extra messages wait in got.
                parser.feed(toServer.receive()).forEach { if (it is StreamItem.Message) got += it.message }
            }
            return got.removeFirst()
        }

        fun send(m: SipMessage) {
            // On a closed channel trySend does not throw, so a send after close is dropped.
            toClient.trySend(m.encode())
        }
    }

    class Server : StreamConnector {
        val conns = Channel<Pipe>(Channel.UNLIMITED)
        /**
         * Each connect makes a new Pipe and publishes it on conns, where the test picks up the
         * server end.
         */
        override suspend fun connect(host: String, port: Int): StreamConnection = Pipe().also { conns.send(it) }
    }

    object NoUdp : UdpFactory {
        override fun open() = object : UdpChannel {
            override val localPort = 40_000
            override suspend fun send(bytes: ByteArray, length: Int, host: String, port: Int) {}
            // receive suspends until cancelled, so no UDP packet ever arrives.
            override suspend fun receive(buffer: ByteArray): Int = awaitCancellation()
            override fun close() {}
        }
    }

    object Mic : AudioInput {
        override fun start() {}
        override fun stop() {}
        override fun read(frame: ShortArray) = -1
    }

    object Speaker : AudioOutput {
        override fun start() {}
        override fun write(frame: ShortArray, count: Int) {}
        override fun stop() {}
    }
}
