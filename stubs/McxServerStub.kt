// Stand-in for the MCX server (MCPTT / MCData / MCVideo application server): SIP over TLS 1.3, floor control over SRTCP, SRTP media relay, on 127.0.0.1.
package org.pellenia.mcx.stubs

import java.io.Closeable
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import org.pellenia.mcx.core.Ids
import org.pellenia.mcx.core.floor.FloorCodec
import org.pellenia.mcx.core.floor.FloorMessage
import org.pellenia.mcx.core.floor.QueueInfo
import org.pellenia.mcx.core.floor.Subtype
import org.pellenia.mcx.core.mcdata.McDataBody
import org.pellenia.mcx.core.mcdata.McDataInfo
import org.pellenia.mcx.core.media.SrtpContext
import org.pellenia.mcx.core.media.SrtpKey
import org.pellenia.mcx.core.media.be32
import org.pellenia.mcx.core.media.isRtcp
import org.pellenia.mcx.core.media.rtcpPli
import org.pellenia.mcx.core.media.wantsKeyframe
import org.pellenia.mcx.core.sdp.Sdp
import org.pellenia.mcx.core.sdp.SdpAnswer
import org.pellenia.mcx.core.sdp.SdpOffer
import org.pellenia.mcx.core.sip.Header
import org.pellenia.mcx.core.sip.MCPTT_INFO_TYPE
import org.pellenia.mcx.core.sip.MCVIDEO_INFO_TYPE
import org.pellenia.mcx.core.sip.McpttBody
import org.pellenia.mcx.core.sip.McpttInfo
import org.pellenia.mcx.core.sip.SipMessage
import org.pellenia.mcx.core.sip.SipRequest
import org.pellenia.mcx.core.sip.SipResponse
import org.pellenia.mcx.core.sip.SipStreamParser
import org.pellenia.mcx.core.sip.StreamItem
import org.pellenia.mcx.core.sip.responseTo

/**
 * One MCX server on [host]:[sipPort] (0 = any free port): registrar, affiliations (PUBLISH), group and private
 * calls (INVITE to [mcpttPsi]), video calls ([mcvideoPsi]), emergency alerts and MCData messages (MESSAGE).
 * Each call leg gets its own UDP ports: floor/transmission control is answered per call, and the talker's SRTP
 * media is decrypted with its leg's keys and re-encrypted for every other leg. [verify], when given, maps an
 * access token to its MCPTT ID (null = refused); without it any compact JWS is taken. [groupsFile], when given, is the
 * GMS's groups.json: an affiliation is kept only to a group that lists the user among its members.
 */
class McxServerStub(
    val domain: String = "mcx.test",
    sipPort: Int = 0,
    private val host: String = "127.0.0.1",
    private val maxExpires: Int = 3600,
    private val verify: ((String) -> String?)? = null,
    tls: SSLContext = StubTls.serverContext,
    private val groupsFile: File? = null,
) : Closeable {
    val mcpttPsi = "sip:mcptt@$domain"
    val mcdataPsi = "sip:mcdata@$domain"
    val mcvideoPsi = "sip:mcvideo@$domain"

    private val address = InetAddress.getByName(host)
    private val server = (tls.serverSocketFactory.createServerSocket(sipPort, 50, address) as SSLServerSocket)
        .apply { enabledProtocols = arrayOf("TLSv1.3") }
    val sipPort: Int = server.localPort
    private val contact = "<sip:mcx@$host:${this.sipPort};transport=tls>"

    /** Everything below is guarded by [lock]. */
    private val lock = Any()
    private class Reg(val conn: Conn, val contact: String)
    private val users = HashMap<String, Reg>()
    private val affiliations = HashMap<String, List<String>>()
    private val calls = HashMap<String, Call>()
    private val legs = HashMap<String, Leg>()
    private val conns = HashSet<Conn>()
    private val pending = HashMap<String, (SipResponse) -> Unit>()
    @Volatile private var closed = false

    fun start() {
        thread("mcx-stub-accept") {
            while (!closed) {
                val socket = try { server.accept() as SSLSocket } catch (e: Exception) { break }
                val conn = Conn(socket)
                synchronized(lock) { conns += conn }
                thread("mcx-stub-sip") { conn.run() }
            }
        }
    }

    override fun close() {
        closed = true
        runCatching { server.close() }
        synchronized(lock) {
            conns.toList().forEach { it.close() }
            legs.values.toList().forEach { it.close() }
        }
    }

    // ---- SIP transport ----------------------------------------------------------------------

    private inner class Conn(val socket: SSLSocket) {
        private val parser = SipStreamParser()
        private var halfPing = false

        fun run() {
            val buf = ByteArray(16 * 1024)
            try {
                val input = socket.inputStream
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    for (item in parser.feed(buf, 0, n)) {
                        // A request the stand-in fails on is dropped; only a broken stream ends the connection.
                        try {
                            synchronized(lock) { onItem(item) }
                        } catch (e: RuntimeException) {
                            System.err.println("MCX stand-in: $e")
                        }
                    }
                }
            } catch (_: Exception) {
            } finally {
                close()
                synchronized(lock) { lost(this) }
            }
        }

        private fun onItem(item: StreamItem) {
            when (item) {
                // A CRLFCRLF ping comes out of the parser as two bare CRLFs; it is answered with one CRLF.
                StreamItem.Pong -> if (halfPing) { halfPing = false; send("\r\n".toByteArray()) } else halfPing = true
                is StreamItem.Message -> {
                    halfPing = false
                    when (val m = item.message) {
                        is SipRequest -> onRequest(this, m)
                        is SipResponse -> m.topBranch?.let { b -> if (m.isFinal) pending.remove(b)?.invoke(m) }
                    }
                }
            }
        }

        fun send(bytes: ByteArray) {
            try {
                synchronized(socket) { socket.outputStream.apply { write(bytes); flush() } }
            } catch (_: Exception) {
                close()
            }
        }

        fun close() = runCatching { socket.close() }
    }

    private fun reply(conn: Conn, req: SipRequest, code: Int, reason: String, toTag: String = Ids.tag(),
                      extra: List<Header> = emptyList(), body: ByteArray = ByteArray(0)) {
        conn.send(SipResponse(code, reason, responseTo(req, code, reason, toTag, extra).headers, body).encode())
    }

    /** Sends a request of ours; [done] gets its final response. */
    private fun request(conn: Conn, method: String, ruri: String, from: String, to: String, callId: String, cseq: Long,
                        extra: List<Header> = emptyList(), body: ByteArray = ByteArray(0), branch: String = Ids.branch(),
                        done: ((SipResponse) -> Unit)? = null) {
        val h = mutableListOf(
            Header("Via", "SIP/2.0/TLS $host:$sipPort;branch=$branch"),
            Header("Max-Forwards", "70"),
            Header("From", from),
            Header("To", to),
            Header("Call-ID", callId),
            Header("CSeq", "$cseq $method"),
        )
        h += extra
        if (done != null) pending[branch] = done
        conn.send(SipRequest(method, ruri, h, body).encode())
    }

    /** An out-of-dialog MESSAGE from [psi] to a registered [user]. */
    private fun message(user: String, psi: String, contentType: String, body: ByteArray) {
        val reg = users[user] ?: return
        request(reg.conn, "MESSAGE", reg.contact, "<$psi>;tag=${Ids.tag()}", "<$user>", Ids.callId(), 1,
            listOf(Header("Content-Type", contentType)), body) { }
    }

    private fun bearer(req: SipRequest): String? {
        val token = req.header("Authorization")?.trim()?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
            ?: return null
        if (verify != null) return verify.invoke(token)
        // Without a verify function, this stub accepts any token made of three dot-separated parts
        // with no whitespace. The empty ID it returns then skips the identity check on the From or
        // To URI. A real MCX server validates the access token it is given and refuses one it
        // cannot verify.
        return if (token.split('.').size == 3 && token.none { it.isWhitespace() }) "" else null
    }

    private fun userOf(m: SipMessage, name: String) = m.header(name)?.let { SipMessage.uri(it) }

    // ---- requests ---------------------------------------------------------------------------

    private fun onRequest(conn: Conn, req: SipRequest) {
        when (req.method) {
            "ACK" -> return
            "OPTIONS" -> return reply(conn, req, 200, "OK", extra = listOf(ALLOW))
            "BYE" -> return onBye(conn, req)
            "REGISTER", "PUBLISH", "INVITE", "MESSAGE" -> {}
            else -> return reply(conn, req, 501, "Not Implemented", extra = listOf(ALLOW))
        }
        val id = bearer(req) ?: return reply(conn, req, 401, "Unauthorized")
        val user = userOf(req, if (req.method == "REGISTER") "To" else "From")
            ?: return reply(conn, req, 400, "Bad Request")
        if (id.isNotEmpty() && !id.equals(user, ignoreCase = true)) return reply(conn, req, 403, "Forbidden")
        if (req.method == "REGISTER") return onRegister(conn, req, user)
        if (users[user]?.conn !== conn) return reply(conn, req, 403, "Not Registered")
        when (req.method) {
            "PUBLISH" -> {
                val pidf = String(req.body, Charsets.UTF_8)
                val mine = groupsFile?.let { f -> groupsOf(f, user).map { it.optString("uri") } }
                affiliations[user] = AFFILIATION.findAll(pidf)
                    .filter { it.groupValues[2] == "affiliated" }.map { unxml(it.groupValues[1]) }.filter { mine == null || it in mine }.toList()
                // The 200 carries only the Expires the client sent, and the affiliation list stays
                // until the next PUBLISH replaces it. Unlike this stub, a SIP event state
                // compositor also returns a SIP-ETag for later refreshes, and it drops the
                // published state when that state expires.
                reply(conn, req, 200, "OK", extra = listOf(Header("Expires", req.header("Expires") ?: "3600")))
            }
            "INVITE" -> onInvite(conn, req, user)
            "MESSAGE" -> onMessage(conn, req, user)
        }
    }

    private fun onRegister(conn: Conn, req: SipRequest, user: String) {
        val c = req.header("Contact") ?: return reply(conn, req, 400, "No Contact")
        val asked = (SipMessage.param(c, "expires") ?: req.header("Expires"))?.trim()?.toIntOrNull() ?: 3600
        if (asked == 0) {
            if (users[user]?.conn === conn) users.remove(user)
            return reply(conn, req, 200, "OK")
        }
        val granted = minOf(asked, maxExpires)
        // The granted expiry is only written into the reply. The binding stays until the user
        // unregisters or its TLS connection closes, unlike a SIP registrar, which drops a binding
        // once its expiration interval runs out.
        users[user] = Reg(conn, SipMessage.uri(c))
        reply(conn, req, 200, "OK", extra = listOf(Header("Contact", "$c;expires=$granted")))
    }

    /** The connection [conn] closed: its users are unregistered and their call legs end. */
    private fun lost(conn: Conn) {
        conns -= conn
        users.entries.removeIf { it.value.conn === conn }
        legs.values.filter { it.conn === conn }.forEach { leave(it) }
    }

    /** The groups the server keeps [user] affiliated to. */
    fun affiliatedTo(user: String): List<String> = synchronized(lock) { affiliations[user].orEmpty() }

    private fun members(group: String) = affiliations.filter { group in it.value && it.key in users }.keys

    // ---- calls ------------------------------------------------------------------------------

    private inner class Call(val key: String, val group: String, val video: Boolean, val sessionType: String,
                             val initiator: String, var emergency: Boolean, var imminentPeril: Boolean,
                             val broadcast: Boolean) {
        val legs = ArrayList<Leg>()
        val ssrc = Ids.int32().toLong() and 0xFFFFFFFFL
        var talker: Leg? = null
        val queue = ArrayList<Leg>()
        val isPrivate get() = sessionType == "private"

        /** The floor indicator: the call's urgency, and broadcast. */
        val indicator get() = (if (emergency) 0x1000 else if (imminentPeril) 0x800 else 0x8000) or
            (if (broadcast) 0x4000 else 0)
    }

    /** One user's leg of a call: its dialog, its UDP ports and the SRTP contexts of both directions. */
    private inner class Leg(val call: Call, val user: String, val conn: Conn, val callId: String) {
        val tag = Ids.tag()
        var local = ""            // our From/To value with our tag
        var remote = ""           // theirs
        var target = ""           // their Contact
        var cseq = 1L
        var implicitRequest = false
        /** Whether anything came from the client's floor port yet: until then it may drop what we send. */
        var heard = false
        var offer: SdpAnswer? = null
        private val sockets = ArrayList<DatagramSocket>()
        lateinit var rtp: DatagramSocket
        lateinit var floor: DatagramSocket
        private val txMediaKey = SrtpKey.random()
        private val txFloorKey = SrtpKey.random()
        val txMedia = SrtpContext(txMediaKey)
        val txFloor = SrtpContext(txFloorKey)
        lateinit var rxMedia: SrtpContext
        lateinit var rxFloor: SrtpContext
        @Volatile var mediaSsrc = 0L
        private val clientIp get() = InetAddress.getByName(offer!!.ip)

        /** Takes the client's offer: opens the ports and starts reading them. */
        fun open(o: SdpAnswer) {
            offer = o
            rxMedia = SrtpContext(o.mediaKey!!)
            rxFloor = SrtpContext(o.floorKey!!)
            rtp = if (call.video) pairedSocket() else DatagramSocket(0, address).also { sockets += it }
            floor = DatagramSocket(0, address).also { sockets += it }
            sockets.forEach { s ->
                thread("mcx-stub-udp") {
                    val buf = ByteArray(2048)
                    val p = DatagramPacket(buf, buf.size)
                    while (true) {
                        try { p.setData(buf, 0, buf.size); s.receive(p) } catch (e: Exception) { break }
                        runCatching {
                            when (s) {
                                floor -> onFloorPacket(this, buf, p.length)
                                rtp -> onMedia(this, buf, p.length)
                                else -> onRtcp(this, buf, p.length)
                            }
                        }
                    }
                }
            }
        }

        /** Video: RTP on an even port P and RTCP (PLI) on P + 1. */
        private fun pairedSocket(): DatagramSocket {
            repeat(50) {
                val s = DatagramSocket(0, address)
                if (s.localPort % 2 == 0 && s.localPort < 65534) {
                    try {
                        sockets += DatagramSocket(s.localPort + 1, address)
                        sockets.add(0, s)
                        return s
                    } catch (_: SocketException) {
                    }
                }
                s.close()
            }
            throw SocketException("no free RTP/RTCP port pair")
        }

        fun answer(): String = SdpOffer(host, rtp.localPort, floor.localPort, Ids.int32().toLong() and 0x7FFFFFFFL,
            offer!!.queueing, txMediaKey, txFloorKey, call.video).encode()

        fun sendFloor(m: FloorMessage) {
            val o = offer ?: return
            val raw = m.copy(ssrc = call.ssrc, video = call.video, indicator = call.indicator).marshal()
            val buf = raw.copyOf(raw.size + SrtpContext.RTCP_OVERHEAD)
            val n = txFloor.protectRtcp(buf, raw.size)
            if (n > 0) runCatching { floor.send(DatagramPacket(buf, n, clientIp, o.floorPort)) }
        }

        /** Encrypts plain RTP or RTCP of [len] octets for this leg and sends it to its media port. */
        fun sendMedia(plain: ByteArray, len: Int, rtcp: Boolean) {
            val o = offer ?: return
            val buf = plain.copyOf(len + SrtpContext.RTCP_OVERHEAD)
            val n = if (rtcp) txMedia.protectRtcp(buf, len) else txMedia.protectRtp(buf, len)
            if (n > 0) runCatching { rtp.send(DatagramPacket(buf, n, clientIp, o.rtpPort)) }
        }

        fun close() = sockets.forEach { it.close() }
    }

    private fun onInvite(conn: Conn, req: SipRequest, caller: String) {
        val callId = req.callId ?: return reply(conn, req, 400, "No Call-ID")
        if (legs.containsKey(callId)) return // a retransmission; our 200 went out already
        val video = req.uri.equals(mcvideoPsi, ignoreCase = true)
        if (!video && !req.uri.equals(mcpttPsi, ignoreCase = true)) return reply(conn, req, 404, "Not Found")
        val info = McpttInfo.parse(McpttBody.infoOf(req))
        val target = info?.requestUri
        if (info?.sessionType == null || target == null) return reply(conn, req, 400, "No MCPTT Info")
        val offer = try {
            Sdp.parseAnswer(McpttBody.sdpOf(req) ?: return reply(conn, req, 488, "No SDP"))
        } catch (e: Exception) {
            return reply(conn, req, 488, "SDP Not Acceptable")
        }
        if (offer.video != video || offer.mediaKey == null || offer.floorKey == null) {
            return reply(conn, req, 488, "Not Acceptable Here")
        }
        val private = info.sessionType == "private"
        val running = req.header("Pellenia-Join")?.trim() == "running"
        val key = if (private) "private:$callId" else (if (video) "video:" else "audio:") + target
        var call = calls[key]
        if (running && call == null) return reply(conn, req, 404, "No Running Call")
        if (private && target !in users) return reply(conn, req, 480, "Temporarily Unavailable")
        val fresh = call == null
        if (call == null) {
            call = Call(key, target, video, info.sessionType!!, caller, info.emergency, info.imminentPeril, info.broadcast)
            calls[key] = call
        } else {
            // A caller joining at a higher urgency raises the whole call.
            call.emergency = call.emergency || info.emergency
            call.imminentPeril = (call.imminentPeril || info.imminentPeril) && !call.emergency
        }
        val leg = Leg(call, caller, conn, callId)
        leg.remote = req.header("From")!!
        leg.local = "${req.header("To")};tag=${leg.tag}"
        leg.target = userOf(req, "Contact") ?: caller
        leg.cseq = 0
        leg.implicitRequest = info.sessionType != "chat" && !running
        leg.open(offer)
        call.legs += leg
        legs[callId] = leg
        reply(conn, req, 200, "OK", leg.tag,
            listOf(Header("Contact", contact), Header("Content-Type", "application/sdp")),
            leg.answer().toByteArray(Charsets.UTF_8))
        if (fresh) {
            val others = if (private) listOf(target) else members(target).filter { it != caller }
            others.forEach { invite(call, it) }
        }
    }

    /** Invites [user] into [call]: an INVITE without SDP, whose 2xx carries the offer; our ACK carries the answer. */
    private fun invite(call: Call, user: String) {
        val reg = users[user] ?: return
        val psi = if (call.video) mcvideoPsi else mcpttPsi
        val leg = Leg(call, user, reg.conn, Ids.callId())
        leg.local = "<$psi>;tag=${leg.tag}"
        leg.remote = "<$user>"
        leg.target = reg.contact
        call.legs += leg
        legs[leg.callId] = leg
        val info = McpttBody.info(call.sessionType, if (call.isPrivate) user else call.group, call.initiator,
            call.emergency, call.imminentPeril, call.broadcast, call.video)
        val branch = Ids.branch()
        request(reg.conn, "INVITE", reg.contact, leg.local, leg.remote, leg.callId, 1,
            listOf(Header("Contact", contact),
                Header("Content-Type", if (call.video) MCVIDEO_INFO_TYPE else MCPTT_INFO_TYPE)),
            info.toByteArray(Charsets.UTF_8), branch) { r ->
            val to = r.header("To") ?: leg.remote
            if (r.code !in 200..299) {
                request(reg.conn, "ACK", reg.contact, leg.local, to, leg.callId, 1, branch = branch)
                leave(leg)
                return@request
            }
            leg.remote = to
            leg.target = userOf(r, "Contact") ?: leg.target
            val offer = runCatching { Sdp.parseAnswer(McpttBody.sdpOf(r)!!) }.getOrNull()
            if (legs[leg.callId] !== leg || offer == null || offer.video != call.video || offer.mediaKey == null || offer.floorKey == null) {
                // The call ended meanwhile, or the offer is unusable: an ACK without an answer; the client hangs up.
                request(reg.conn, "ACK", leg.target, leg.local, to, leg.callId, 1)
                leave(leg)
                return@request
            }
            leg.open(offer)
            request(reg.conn, "ACK", leg.target, leg.local, to, leg.callId, 1,
                listOf(Header("Content-Type", "application/sdp")), leg.answer().toByteArray(Charsets.UTF_8))
        }
    }

    private fun onBye(conn: Conn, req: SipRequest) {
        val leg = legs[req.callId ?: ""]
        if (leg == null) return reply(conn, req, 481, "Call/Transaction Does Not Exist")
        reply(conn, req, 200, "OK", leg.tag)
        leave(leg)
    }

    /** [leg] is gone. The call ends with its last leg; a private call ends with either party, the other gets a BYE. */
    private fun leave(leg: Leg) {
        val call = leg.call
        if (legs[leg.callId] === leg) legs.remove(leg.callId)
        if (!call.legs.remove(leg)) return
        leg.close()
        call.queue.remove(leg)
        if (call.talker === leg) floorFreed(call)
        if (call.isPrivate) {
            call.legs.toList().forEach { other ->
                call.legs.remove(other)
                legs.remove(other.callId)
                other.close()
                other.cseq++
                request(other.conn, "BYE", other.target, other.local, other.remote, other.callId, other.cseq) { }
            }
        }
        if (call.legs.isEmpty()) calls.remove(call.key)
    }

    // ---- floor and transmission control ----------------------------------------------------

    private fun onFloorPacket(leg: Leg, buf: ByteArray, len: Int) {
        val n = leg.rxFloor.unprotectRtcp(buf, len)
        if (n < 0) return
        val msgs = FloorCodec.parseAll(buf, n)
        synchronized(lock) {
            if (legs[leg.callId] !== leg) return
            if (!leg.heard) {
                // The client's floor port is up (its first keepalive): a call other than chat starts with the
                // caller's implicit floor request; anyone else learns the floor's state, idle or taken.
                leg.heard = true
                val talker = leg.call.talker
                if (leg.implicitRequest) floorRequest(leg)
                else if (talker == null) leg.sendFloor(FloorMessage(Subtype.FloorIdle))
                else if (talker !== leg) leg.sendFloor(FloorMessage(Subtype.FloorTaken, grantedParty = talker.user))
            }
            for (m in msgs) {
                if (m.ackRequested && m.subtype != Subtype.FloorAck) {
                    leg.sendFloor(FloorMessage(Subtype.FloorAck, source = FloorCodec.SOURCE_CONTROLLING, ackedType = m.subtype))
                }
                when (m.subtype) {
                    Subtype.FloorRequest -> floorRequest(leg)
                    Subtype.FloorRelease -> floorRelease(leg)
                    Subtype.FloorQueuePositionRequest -> queueInfo(leg)
                    else -> {}
                }
            }
        }
    }

    private fun floorRequest(leg: Leg) {
        val call = leg.call
        val talker = call.talker
        when {
            talker == null || talker === leg -> grant(leg)
            leg.offer?.queueing == true -> {
                if (leg !in call.queue) call.queue += leg
                queueInfo(leg)
            }
            else -> leg.sendFloor(FloorMessage(Subtype.FloorDeny, rejectCause = 1, rejectPhrase = "another member is talking"))
        }
    }

    private fun queueInfo(leg: Leg) {
        val pos = leg.call.queue.indexOf(leg)
        leg.sendFloor(FloorMessage(Subtype.FloorQueuePositionInfo,
            queue = QueueInfo(if (pos < 0) FloorCodec.NOT_QUEUED else pos + 1, 0), queuedUserId = leg.user))
    }

    private fun grant(leg: Leg) {
        val call = leg.call
        call.talker = leg
        call.queue.remove(leg)
        // The grant announces a duration of 30, but nothing in this stub times it, so the talker
        // keeps the floor until it releases or its leg ends. An MCPTT floor control server revokes
        // the floor when the permitted talk time runs out.
        leg.sendFloor(FloorMessage(Subtype.FloorGranted, duration = 30, grantedParty = leg.user))
        call.legs.filter { it !== leg }.forEach { it.sendFloor(FloorMessage(Subtype.FloorTaken, grantedParty = leg.user)) }
    }

    private fun floorRelease(leg: Leg) {
        val call = leg.call
        when {
            call.talker === leg -> floorFreed(call)
            else -> {
                call.queue.remove(leg)
                // Whoever releases without holding the floor still gets the floor's state back.
                val talker = call.talker
                leg.sendFloor(if (talker != null) FloorMessage(Subtype.FloorTaken, grantedParty = talker.user)
                    else FloorMessage(Subtype.FloorIdle))
            }
        }
    }

    /** The talker is gone: the first queued leg gets the floor, else the floor goes idle for all. */
    private fun floorFreed(call: Call) {
        call.talker = null
        val next = call.queue.firstOrNull()
        if (next != null) grant(next)
        else call.legs.forEach { it.sendFloor(FloorMessage(Subtype.FloorIdle)) }
    }

    // ---- media ------------------------------------------------------------------------------

    /** SRTP from a leg: only the talker's is decrypted and re-encrypted for each other leg of the call. */
    private fun onMedia(leg: Leg, buf: ByteArray, len: Int) {
        if (isRtcp(buf, len)) return onRtcp(leg, buf, len) // RTCP muxed on the RTP port (keepalives)
        val n = leg.rxMedia.unprotectRtp(buf, len)
        if (n < 0) return
        leg.mediaSsrc = be32(buf, 8)
        val to = synchronized(lock) {
            if (leg.call.talker !== leg) return
            leg.call.legs.filter { it !== leg && it.offer != null }
        }
        for (other in to) other.sendMedia(buf, n, rtcp = false)
    }

    /** SRTCP from a leg: a PLI or FIR from a receiver goes on to the one transmitting. */
    private fun onRtcp(leg: Leg, buf: ByteArray, len: Int) {
        val n = leg.rxMedia.unprotectRtcp(buf, len)
        if (n < 0 || !wantsKeyframe(buf, n)) return
        val talker = synchronized(lock) { leg.call.talker?.takeIf { it !== leg } } ?: return
        val pli = rtcpPli(leg.call.ssrc, talker.mediaSsrc)
        talker.sendMedia(pli, pli.size, rtcp = true)
    }

    // ---- MESSAGE: emergency alerts and MCData ----------------------------------------------

    private fun onMessage(conn: Conn, req: SipRequest, from: String) {
        val type = req.header("Content-Type") ?: return reply(conn, req, 415, "Unsupported Media Type")
        when {
            req.uri.equals(mcpttPsi, ignoreCase = true) -> {
                // An emergency alert, raised or cancelled, goes to the group's other registered members.
                val info = McpttInfo.parse(McpttBody.infoOf(req))
                val group = info?.requestUri
                if (info?.alert == null || group == null) return reply(conn, req, 415, "Unsupported Media Type")
                reply(conn, req, 200, "OK")
                members(group).filter { it != from }.forEach { message(it, mcpttPsi, type, req.body) }
            }
            req.uri.equals(mcdataPsi, ignoreCase = true) -> onData(conn, req, from, type)
            else -> reply(conn, req, 404, "Not Found")
        }
    }

    /**
     * An MCData SDS, FD or notification: delivered to the user of the resource list, or to the group's other
     * members, with an mcdata-info naming the sender (and the group); the other parts go on unchanged.
     */
    private fun onData(conn: Conn, req: SipRequest, from: String, type: String) {
        val parts = McDataBody.parts(type, req.body)
        val info = McDataInfo.parse(parts[McDataBody.INFO_TYPE]?.toString(Charsets.UTF_8))
        if (info?.requestType == null || McDataBody.SIGNALLING_TYPE !in parts) return reply(conn, req, 400, "Bad Request")
        val group = info.isGroup()
        val to = if (group) {
            members(info.requestUri ?: return reply(conn, req, 400, "No Group")).filter { it != from }
        } else {
            val target = parts[McDataBody.RESOURCE_LISTS_TYPE]?.toString(Charsets.UTF_8)
                ?.let { ENTRY.find(it)?.groupValues?.get(1) }?.let(::unxml)
                ?: return reply(conn, req, 400, "No Recipient")
            if (target !in users) return reply(conn, req, 480, "Temporarily Unavailable")
            listOf(target)
        }
        reply(conn, req, 200, "OK")
        for (user in to) {
            val out = ArrayList<Pair<String, ByteArray>>()
            out += McDataBody.INFO_TYPE to dataInfo(info.requestType!!, user, from, if (group) info.requestUri else null)
            parts.forEach { (t, b) -> if (t != McDataBody.INFO_TYPE && t != McDataBody.RESOURCE_LISTS_TYPE) out += t to b }
            val (ct, body) = McDataBody.build(out)
            message(user, mcdataPsi, ct, body)
        }
    }

    /** The mcdata-info of a delivery: McDataInfo.encode writes no calling user or group, which the receiver reads. */
    private fun dataInfo(type: String, to: String, from: String, group: String?): ByteArray {
        fun uri(element: String, v: String) = "<$element type=\"Normal\"><mcdataURI>${xml(v)}</mcdataURI></$element>"
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><mcdatainfo xmlns=\"urn:3gpp:ns:mcdataInfo:1.0\"><mcdata-Params>" +
            "<request-type>${xml(type)}</request-type>" + uri("mcdata-request-uri", to) +
            uri("mcdata-calling-user-id", from) + (group?.let { uri("mcdata-calling-group-id", it) } ?: "") +
            "</mcdata-Params></mcdatainfo>").toByteArray(Charsets.UTF_8)
    }

    companion object {
        private val ALLOW = Header("Allow", "REGISTER, INVITE, ACK, BYE, OPTIONS, MESSAGE, PUBLISH")
        private val AFFILIATION = Regex("<(?:\\w+:)?affiliation\\s+group=\"([^\"]*)\"\\s+status=\"([^\"]*)\"")
        private val ENTRY = Regex("<(?:\\w+:)?entry\\s+uri=\"([^\"]*)\"")

        private fun xml(v: String) = v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")

        private fun unxml(v: String) = v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&amp;", "&")

        private fun thread(name: String, body: () -> Unit) = Thread(body, name).apply { isDaemon = true; start() }

        /** Runs the stand-in alone: `McxServerStub [sipPort [domain]]` (port 0 = any free port). */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = McxServerStub(args.getOrNull(1) ?: "mcx.test", args.getOrNull(0)?.toInt() ?: 0)
            server.start()
            println("MCX server: sips:127.0.0.1:${server.sipPort} (TLS 1.3), domain ${server.domain}")
            println("PSIs: ${server.mcpttPsi} ${server.mcdataPsi} ${server.mcvideoPsi}")
            print(StubTls.caPem)
            Thread.currentThread().join()
        }
    }
}
