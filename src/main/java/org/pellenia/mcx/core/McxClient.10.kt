/*
 * Runs MCVideo group calls over SIP: an outgoing call is sent as an INVITE carrying an SDP offer
 * and becomes active on a 2xx answer, and an incoming INVITE is answered with a 200 OK carrying
 * this side's offer, then becomes active once the ACK brings the answer. Both paths give a
 * VideoCall to beginVideo, which records it in `video` and publishes its state. Floor actions then
 * flow through applyVideo and are published through updateVideo. `video` and `videoInvited` each
 * hold at most one entry, and both act as busy markers.
 */
package org.pellenia.mcx.core

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.pellenia.mcx.core.floor.FloorAction
import org.pellenia.mcx.core.floor.FloorParticipant
import org.pellenia.mcx.core.media.SrtpKey
import org.pellenia.mcx.core.sdp.Sdp
import org.pellenia.mcx.core.sdp.SdpAnswer
import org.pellenia.mcx.core.sdp.SdpException
import org.pellenia.mcx.core.sdp.SdpOffer
import org.pellenia.mcx.core.sip.Header
import org.pellenia.mcx.core.sip.Leg
import org.pellenia.mcx.core.sip.McpttBody
import org.pellenia.mcx.core.sip.McpttInfo
import org.pellenia.mcx.core.sip.Requests
import org.pellenia.mcx.core.sip.SipMessage
import org.pellenia.mcx.core.sip.SipRequest
import org.pellenia.mcx.core.sip.SipResponse
import org.pellenia.mcx.core.sip.responseTo

class McxClient internal constructor(
    private val config: ClientConfig,
    internal val log: McxLog,
    internal val videoIn: VideoSource?,
    internal val videoOut: VideoSink?,
)
{
    private val _state = MutableStateFlow(ClientState())
    /**
     * Push-to-talk wish for video: starts true, and is read when a call opens its floor and on
     * each syncVideo.
     */
    private val videoWanted = AtomicBoolean(true)
    /**
     * Increased before each new burst, so consecutive bursts get distinct ids, starting at 1.
     */
    private var burstId: Int = 0                          // identifiant de la rafale en émission
    private var call: Call? = null
    private var flow: Flow? = null
    /**
     * ownId, token, flow and registered must all be set before an outgoing video INVITE is built.
     */
    private var ownId: String? = null
    private var registered: Boolean = false
    private var token: String? = null
    internal var video: VideoCall? = null         // appel vidéo, tout comme call
    private var videoInvited: VideoInvited? = null  // invitation vidéo reçue, en attente de l'ACK
    /**
     * Two UDP channels are opened, one for RTP and one for floor control; if the second open
     * fails, the first is closed before rethrowing.
     */
    private suspend fun joinVideoCall(groupUri: String, sessionType: String)
    {
        if (videoOut == null && videoIn == null) throw McxException(0, "this client has no video")
        val rtp = openUdp()
        val ctl = try { openUdp() }
        catch (e: McxException)
        {
            rtp.close(); throw e
        }
        val d = CompletableDeferred<Unit>()
        // The block completes d; if posting fails or d fails, both channels are closed here, and
        // on success they belong to the VideoCall.
        try { post { inviteVideo(groupUri, sessionType, rtp, ctl, d) } }
        catch (e: McxException) { rtp.close(); ctl.close(); throw e }
        try { await(d, "INVITE") } catch (e: McxException) { rtp.close(); ctl.close(); throw e }
    }
    /**
     * Every exit completes d exactly once, so the awaiting caller never stays suspended.
     */
    private fun inviteVideo(groupUri: String, sessionType: String, rtp: UdpChannel, ctl: UdpChannel, d: CompletableDeferred<Unit>)
    {
        val f = flow
        val token = token
        val ownId = ownId
        if (f == null || token == null || ownId == null || !registered)
        {
            d.completeExceptionally(McxException(503, "not registered")); return
        }
        if (video != null)
        {
            d.completeExceptionally(McxException(0, "already in a video call"))
            return
        }
        val leg = Leg(ownUri = ownId, callId = Ids.callId(), tag = Ids.tag(),
            viaHost = f.viaHost, contact = contact(), userAgent = config.userAgent)
        // An empty or wildcard local IP cannot be put in SDP, so a fixed fallback address is used.
        val ip = f.conn.localIp?.takeIf(String::isNotEmpty)?.takeIf { it != "0.0.0.0" } ?: "192.0.2.1"
        // Masking with 0x7FFF_FFFF keeps only the low 31 bits, e.g. 0xFFFFFFFF becomes 0x7FFFFFFF,
        // so the SSRC is never negative.
        val offerObj = SdpOffer(ip, rtp.localPort, ctl.localPort, ssrc = Ids.int32() and 0x7FFF_FFFFL,
            masterKeyCs = SrtpKey.random(), masterKeySc = SrtpKey.random(), video = true)
        // INVITE uses CSeq 1, so a BYE on this dialog must use 2.
        val cseq = 1L
        val branch = Ids.branch()
        val body = McpttBody.info(sessionType, groupUri, ownId, video = true)
        sendRequest(Requests.inviteWith(config.mcvideoPsi, leg, cseq, branch, token, offerObj.encode(), body)) { r ->
            val e = r.exceptionOrNull()
            if (e != null) { d.completeExceptionally(e as? McxException ?: McxException(503, "INVITE failed")); return@sendRequest }
            val sm = r.getOrThrow()
            val to = sm.header("To") ?: "<${config.mcvideoPsi}>"
            when (val code = sm.code)
            {
                in 200..299 ->
                {
                    val target = sm.header("Contact")?.let { SipMessage.uri(it) } ?: config.mcvideoPsi
                    // An ACK for a 2xx is a new transaction: it goes to the answer's Contact with
                    // a fresh branch.
                    flow?.send(Requests.ack(target, leg, to, cseq, Ids.branch()).encode())
                    val ans: SdpAnswer
                    val srtp: CallSrtp
                    try
                    {
                        val sdp = McpttBody.sdpOf(sm) ?: throw SdpException("no SDP in the answer")
                        ans = Sdp.parseAnswer(sdp)
                        if (!ans.video) throw SdpException("the answer has no video")
                        srtp = srtpOf(offerObj, ans)
                    }
                    catch (e: SdpException)
                    {
                        // The dialog already exists once the ACK is sent, so an unusable answer is
                        // ended with a BYE at CSeq 2, not just dropped.
                        sendRequest(Requests.bye(target, leg, to, 2L, Ids.branch())) { }
                        d.completeExceptionally(McxException(488, "INVITE: answer not usable: ${e.message}"))
                        return@sendRequest
                    }
                    // Unlike the offer SSRC, this keeps all 32 bits, giving a range of 0 to
                    // 0xFFFFFFFF.
                    val callSsrc = Ids.int32() and 0xFFFFFFFFL
                    val kind = if (sessionType == "prearranged") CallKind.Prearranged else CallKind.Chat
                    val c = VideoCall(
                        groupUri, leg, 1L, to, target, ans,
                        srtp, rtp, ctl,
                        FloorParticipant(ownId, callSsrc), callSsrc, kind, null,
                    )
                    // hors chat, la session démarre avec une demande de parole implicite
                    if (kind != CallKind.Chat) c.floor.startedWithImplicitRequest(videoWanted.get())
                    beginVideo(c)
                    d.complete(Unit)
                }
                else ->
                {
                    // An ACK for a non-2xx reuses the INVITE's branch and target, as it belongs to
                    // the same transaction.
                    flow?.send(Requests.ack(config.mcvideoPsi, leg, to, cseq, branch).encode())
                    d.completeExceptionally(statusError(sm, "INVITE"))
                }
            }
        }
    }
    /**
     * Checks run in order: registration (480), video capability (488), busy (486), then media
     * ports (503); each reject answers with a new To tag.
     */
    private fun onVideoInvite(f: Flow, req: SipRequest, info: McpttInfo)
    {
        fun reject(flow: Flow, request: SipRequest, code: Int, reason: String) {
            flow.send(responseTo(request, code, reason, Ids.tag()).encode())
        }
        val ownId = ownId
        if (ownId == null || !registered)
        {
            reject(f, req, 480, "Not registered"); return
        }
        if (videoOut == null && videoIn == null)
        {
            reject(f, req, 488, "No video on this client"); return
        }
        // occupé : appel vidéo ou invitation vidéo déjà en cours
        if (video != null || videoInvited != null)
        {
            reject(f, req, 486, "Busy Here"); return
        }
        val rtp = try { openUdp() } catch (e: McxException) { reject(f, req, 503, "No media ports"); return }
        val ctl = try { openUdp() }
        catch (e: McxException)
        {
            rtp.close(); reject(f, req, 503, "No media ports"); return
        }
        val tag = Ids.tag()
        // Keeping the caller's Call-ID makes the later ACK and BYE match this dialog.
        val callId = req.callId ?: Ids.callId()
        val leg = Leg(ownId, callId, tag, f.viaHost, contact(), config.userAgent)
        val ip = f.conn.localIp?.takeIf(String::isNotEmpty)?.takeIf { it != "0.0.0.0" } ?: "192.0.2.1"
        val offer = SdpOffer(ip, rtp.localPort, ctl.localPort, ssrc = Ids.int32() and 0x7FFF_FFFFL, masterKeyCs = SrtpKey.random(), masterKeySc = SrtpKey.random(), video = true)
        val contactHdr = "<${contact()}>"
        // The 200 OK carries this side's SDP offer; the answer arrives in the ACK and is handled
        // by onVideoAck.
        val ok = SipResponse(200, "OK",
            responseTo(req, 200, "OK", tag, listOf(Header("Contact", contactHdr), Header("Content-Type", "application/sdp"))).headers,
            offer.encode().toByteArray(Charsets.UTF_8))
        val okBytes = ok.encode()
        // The caller's From becomes this leg's remote party, and the caller's Contact becomes the
        // target. The invitation expires 10 000 ms after now.
        videoInvited = VideoInvited(leg.callId, leg, req.header("From") ?: "<${config.mcvideoPsi}>",
            req.header("Contact")?.let { SipMessage.uri(it) } ?: config.mcvideoPsi, rtp, ctl, info, offer, okBytes, now + 10_000L)
        f.send(okBytes)
        log.log(McxLog.Level.INFO, "invited to a video call by ${Ids.mask(info.callingUser)}, answering")
    }
    private fun onVideoAck(req: SipRequest)
    {
        // videoInvited is cleared before any check, so a repeated ACK finds null and returns at
        // once.
        val inv = videoInvited ?: return
        videoInvited = null
        val ownId = ownId ?: return
        val ans: SdpAnswer
        val srtp: CallSrtp
        try
        {
            val sdp = McpttBody.sdpOf(req) ?: throw SdpException("no SDP in the ACK")
            ans = Sdp.parseAnswer(sdp)
            if (!ans.video) throw SdpException("the answer has no video")
            srtp = srtpOf(inv.offer, ans)
        }
        catch (e: SdpException)
        {
            log.log(McxLog.Level.WARN, "video invitation answer not usable: ${e.message}")
            runCatching { inv.rtp.close() }
            runCatching { inv.ctl.close() }
            // The local side has sent nothing on this dialog yet, so its BYE uses CSeq 1, and the
            // call is stored with seq 0.
            sendRequest(Requests.bye(inv.target, inv.leg, inv.to, 1L, Ids.branch())) { }
            return
        }
        val callSsrc = Ids.int32() and 0xFFFFFFFFL
        val kind = if (inv.info.sessionType == "prearranged") CallKind.Prearranged else CallKind.Chat
        val c = VideoCall(
            group = inv.info.requestUri ?: "group",
            leg = inv.leg, seq = 0L, to = inv.to, target = inv.target,
            answer = ans, srtp = srtp, rtp = inv.rtp, ctl = inv.ctl,
            floor = FloorParticipant(ownId, callSsrc), ssrc = callSsrc,
            kind = kind, caller = inv.info.callingUser,
        )
        beginVideo(c)
    }
    private fun dropVideoInvited()
    {
        // Each close is wrapped on its own, so a failure closing one channel does not skip the
        // other.
        val inv = videoInvited ?: return
        videoInvited = null
        runCatching { inv.rtp.close() }
        runCatching { inv.ctl.close() }
    }
    private fun beginVideo(v: VideoCall)
    {
        // Must be assigned before updateVideo, which publishes only when v is the current call.
        video = v
        startVideoMedia(v)
        updateVideo(v)
        log.log(
            McxLog.Level.INFO,
            "video call up (video ${v.answer.ip}:${v.answer.rtpPort}, control ${v.answer.floorPort})",
        )
    }
    private fun syncVideo()
    {
        val v = video ?: return
        // Feeds the current push-to-talk wish and time into the floor machine, then carries out
        // its actions.
        applyVideo(v, v.floor.ptt(videoWanted.get(), now))
    }
    internal fun applyVideo(v: VideoCall, actions: List<FloorAction>)
    {
        for (a in actions) when (a)
        {
            is FloorAction.Send -> v.floorOut.trySend(a.message.copy(videoReceiveOnly = true).marshal())
            is FloorAction.StartTalking -> v.sending.value = Burst(++burstId, a.ssrc ?: v.ssrc)
            FloorAction.StopTalking -> v.sending.value = null
            is FloorAction.Notice -> _state.update { it.copy(lastEvent = a.text, lastEventAtMonoMs = now) }
        }
        updateVideo(v)
    }
    private fun updateVideo(v: VideoCall) // publie l'état vidéo
    {
        // A call that has been replaced or ended no longer matches `video` by identity, so its
        // updates are ignored.
        if (video !== v) return
        _state.update { it.copy(video = VideoState(v.group, v.floor.state, v.floor.talker, v.kind, v.caller)) }
    }
    // rafale en émission : identifiant et SSRC utilisé
    internal class Burst(val id: Int, val ssrc: Long)
    companion object
}
