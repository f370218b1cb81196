/*
 * Handles SIP requests that arrive on a signalling flow, and keeps the state of the client's calls
 * and emergency alerts. onRequest sorts each request by method: it answers OPTIONS, BYE and
 * unknown methods itself and passes INVITE, ACK and MESSAGE to their handlers. An incoming INVITE
 * is checked against the current call, any pending invitation and any INVITE of ours still in
 * flight. If it is accepted, two UDP ports are opened and a 200 OK carrying our SDP offer is sent
 * and stored in invited. The ACK brings the answer, and only then is a Call built, its media
 * started and the state published. Alerts are kept in a bounded list, newest first, that is copied
 * into the state flow, and withdrawing an alert can end the emergency of the current call.
 */
package org.pellenia.mcx.core

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.pellenia.mcx.core.floor.FloorParticipant
import org.pellenia.mcx.core.media.SrtpKey
import org.pellenia.mcx.core.scan.Activity
import org.pellenia.mcx.core.scan.shouldSwitch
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

class McxClient(private val config: ClientConfig) {

  /** A request we sent that still awaits its response. */
  private class Pending(
    val method: String,
    val deadline: Long,
    val done: (Result<SipResponse>) -> Unit,
  )

  /**
   * Passed to shouldSwitch as the selected group. When it is null, the current call's group is
   * used in its place.
   */
  private var selectedGroup: String? = null
  /**
   * The groups being scanned, passed to shouldSwitch when a group call competes with the current
   * one.
   */
  private var scanList: List<String> = emptyList()
  private val _state: MutableStateFlow<ClientState>

  private val log: McxLog

  /** Work queued for the client's own loop. */
  private val inbox: Channel<() -> Unit>

  /**
   * The established call. It is set in onAck only after the answer has been parsed and SRTP
   * derived, and a BYE whose Call-ID matches it ends it.
   */
  private var call: Call? = null

  private var flow: Flow? = null

  /** Our identity on the signalling network. */
  private var ownId: String? = null

  /**
   * While this is false, every incoming INVITE that passes the MCPTT info check is rejected with
   * 480.
   */
  private var registered: Boolean = false

  /** Requests sent and awaiting a response. */
  private val pending: HashMap<String, Pending>

  /** Group to rejoin; cleared once a call is established. */
  private var rejoinGroup: String? = null

  /** Emergency alerts, newest first. */
  private var alerts: List<EmergencyAlert>

  /** A call offered to us, answered with 200 OK and waiting for the ACK. */
  private var invited: Invited? = null

  private var videoInvited: VideoInvited? = null

  private var video: VideoCall? = null

  /**
   * Each branch either returns after handing off to a handler or gives exactly one response, which
   * is sent at the end.
   */
  private fun onRequest(f: Flow, req: SipRequest) {
    // Advertised in the reply to OPTIONS and in the 501 for any other method.
    val allow = Header("Allow", "INVITE, ACK, BYE, OPTIONS, MESSAGE")
    val resp = when (req.method) {
      "OPTIONS" -> responseTo(req, 200, "OK", Ids.tag(), listOf(allow))
      "INVITE" -> return onInvite(f, req)
      "ACK" -> return onAck(req)
      "BYE" -> {
        // Locals let the checks below smart-cast. A BYE is matched against the call, then the
        // pending invitation, then the video call, then the video invitation, and the first match
        // wins.
        val c = call
        val inv = invited
        val vc = video
        val vi = videoInvited
        when {
          c != null && req.callId == c.leg.callId -> {
            endCall("the server ended the call")
            responseTo(req, 200, "OK", c.leg.fromTag)
          }

          inv != null && req.callId == inv.callId -> {
            dropInvited()
            responseTo(req, 200, "OK", inv.leg.fromTag)
          }

          vc?.leg?.callId == req.callId -> {
            // The tag is read before endVideo runs, so the response does not depend on what
            // endVideo leaves in video.
            val fromTag = video!!.leg.fromTag
            endVideo("the server ended the video call")
            responseTo(req, 200, "OK", fromTag)
          }

          vi?.callId == req.callId -> {
            val fromTag = videoInvited!!.leg.fromTag
            dropVideoInvited()
            responseTo(req, 200, "OK", fromTag)
          }

          else -> responseTo(req, 481, "Call/Transaction Does Not Exist", Ids.tag())
        }
      }

      "MESSAGE" -> onMessage(req)
      else -> responseTo(req, 501, "Not Implemented", Ids.tag(), listOf(allow))
    }
    f.send(resp.encode())
  }

  /** The server invites us into an MCPTT call. A busy device keeps its current call unless
   *  the new one outranks it. */
  private fun onInvite(f: Flow, req: SipRequest) {
    // Each rejection gets a fresh local tag and no body.
    fun reject(f: Flow, req: SipRequest, status: Int, reason: String) =
      f.send(responseTo(req, status, reason, Ids.tag()).encode())

    // A video INVITE (video flag in the MCPTT info, no SDP) is handled as its own dialog.
    val mcptt = McpttInfo.parse(McpttBody.infoOf(req))
    if (mcptt != null && mcptt.video && McpttBody.sdpOf(req) == null) {
      onVideoInvite(f, req, mcptt)
      return
    }
    // A repeated INVITE of the pending invitation: send the same 200 OK again.
    val invited = this.invited
    if (invited != null && invited.callId == req.callId) {
      f.send(invited.ok)
      return
    }
    val mcpttInfo = McpttInfo.parse(McpttBody.infoOf(req))
    val own = ownId
    // A request without a session type cannot be classed as private or group, so it is refused.
    if (mcpttInfo == null || mcpttInfo.sessionType == null) {
      reject(f, req, 400, "No MCPTT info")
      return
    }
    if (!registered || own == null) {
      reject(f, req, 480, "Temporarily Unavailable")
      return
    }
    // Urgency of the incoming call: emergency > imminent peril > normal.
    val inUrgency = when {
      mcpttInfo.emergency -> Urgency.Emergency
      mcpttInfo.imminentPeril -> Urgency.ImminentPeril
      else -> Urgency.Normal
    }
    val cur = call
    // A private call competes with the current call by urgency only.
    val pvt = mcpttInfo.sessionType == "private"
    // While an invitation is unacknowledged or an INVITE of ours awaits its response, decline.
    val inviteInFlight = invited == null && pending.any { it.value.method == "INVITE" }
    val busy = when {
      invited != null || inviteInFlight -> true

      cur == null -> false

      // Private on either side: only a more urgent call takes over.
      pvt || cur.kind == CallKind.Private -> inUrgency <= cur.urgency

      // Group calls: the scan rules decide whether to switch.
      else -> !shouldSwitch(
        Activity(cur.group, cur.urgency),
        Activity(mcpttInfo.requestUri.orEmpty(), inUrgency),
        selectedGroup ?: cur.group,
        scanList,
      )
    }
    if (busy) {
      // Remember the declined group call and its caller, so it is not lost.
      val calledUri = mcpttInfo.requestUri
      // Only a group call for a group other than the current one is passed to remember.
      if (!pvt && calledUri != null && calledUri != cur?.group) {
        remember(calledUri, inUrgency, mcpttInfo.callingUser)
      }
      reject(f, req, 486, "Busy Here")
      return
    }
    // Open the media ports: one for audio and one for floor control; 503 if none are free.
    val audioCh = try {
      openUdp()
    } catch (e: McxException) {
      reject(f, req, 503, "No media ports"); return
    }
    // If the second port cannot be opened, the first is closed before the 503 so that it is not
    // left open.
    val floorCh = try {
      openUdp()
    } catch (e: McxException) {
      audioCh.close(); reject(f, req, 503, "No media ports"); return
    }
    // The incoming call replaces the current one.
    if (cur != null) {
      log.log(McxLog.Level.WARN, "a more important call replaces the current call")
      // A strictly higher urgency is reported as an emergency takeover. An equal or lower one can
      // only get here through the scan rules, so it is reported as another group's call.
      hangUp(cur, if (inUrgency > cur.urgency) "an emergency call took over" else "another group's call took over")
      if (!pvt) {
        remember(cur.group, cur.urgency, cur.caller)
      }
    }
    // Our dialog as callee: our tag as the local tag (we send the OK), the caller as the remote.
    val calledTag = Ids.tag()
    // An INVITE without a Call-ID still gets a dialog, under a freshly made Call-ID.
    val incomingCallId = req.callId ?: Ids.callId()
    val viaHost = f.viaHost
    val contact = contact()
    val leg = Leg(own, incomingCallId, calledTag, viaHost, contact, config.userAgent)
    val localOffer = SdpOffer(
      f.conn.localIp?.takeIf { it.isNotEmpty() && it != "0.0.0.0" } ?: "192.0.2.1",
      audioCh.localPort,
      floorCh.localPort,
      Ids.int32() and 0x7fffffffL,
      localKey = SrtpKey.random(),
      floorKey = SrtpKey.random(),
    )

    // The 200 OK with our SDP; it is sent again for a repeated INVITE until the ACK arrives.
    val okWithSdp = responseTo(req, 200, "OK", calledTag, listOf(
      Header("Contact", "<${contact()}>"),
      Header("Content-Type", "application/sdp"))
    ).let { SipResponse(200, "OK", it.headers, localOffer.encode().toByteArray(Charsets.UTF_8)).encode() }
    // The stored OK is sent again for a repeated INVITE. The deadline is ten seconds after getNow.
    this.invited = Invited(
      callId = leg.callId,
      leg = leg,
      to = req.header("From") ?: "<${config.mcpttPsi}>",
      target = req.header("Contact")?.let { SipMessage.uri(it) } ?: config.mcpttPsi,
      rtp = audioCh,
      floorCh = floorCh,
      info = mcpttInfo,
      offer = localOffer,
      ok = okWithSdp,
      deadline = getNow() + 10_000,
    )
    f.send(okWithSdp)
    log.log(McxLog.Level.INFO, "invited to a ${mcpttInfo.sessionType} call by ${Ids.mask(mcpttInfo.callingUser)}, answering")
  }

  /**
   * Completes an invitation that was answered in onInvite. It is the only place shown that turns
   * invited into call.
   */
  private fun onAck(req: SipRequest) {
    // ACK of a video dialog.
    if (videoInvited?.callId == req.callId) {
      onVideoAck(req)
      return
    }
    // The ACK to our 200 OK carries the answer: only now does the call media start.
    val inv = invited ?: return
    if (req.callId != inv.callId) return
    // invited is cleared before the answer is checked, so a failed answer is not retried by a
    // repeated INVITE.
    invited = null
    val own = ownId ?: return
    val answer: SdpAnswer
    val srtp: CallSrtp
    try {
      // A missing SDP is raised as SdpException, so one catch covers both parsing and SRTP setup.
      answer = Sdp.parseAnswer(McpttBody.sdpOf(req) ?: throw SdpException("no SDP in the ACK"))
      srtp = srtpOf(inv.offer, answer)
    } catch (e: SdpException) {
      log.log(McxLog.Level.WARN, "invitation answer not usable: ${e.message}")
      // Each close is wrapped separately so that one failure does not skip the other. The BYE uses
      // sequence 1 and ignores its response.
      runCatching { inv.rtp.close() }; runCatching { inv.floorCh.close() }
      sendRequest(
        Requests.bye(inv.target, inv.leg, inv.to, seq = 1, branch = Ids.branch())
      ) {}
      return
    }
    val signalledPrivate = inv.info.sessionType == "private"
    // Kind of the call, from the MCPTT info.
    val kind = when {
      signalledPrivate -> CallKind.Private
      inv.info.broadcast -> CallKind.Broadcast
      inv.info.sessionType == "prearranged" -> CallKind.Prearranged
      else -> CallKind.Chat
    }
    val urgency = when {
      inv.info.emergency -> Urgency.Emergency
      inv.info.imminentPeril -> Urgency.ImminentPeril
      else -> Urgency.Normal
    }
    // For a private call the group field holds the caller's identity.
    val group = if (kind == CallKind.Private) (inv.info.callingUser ?: "private") else (inv.info.requestUri ?: "group")
    // Masked to an unsigned 32-bit value. The same number serves as our floor participant id and
    // as the floor SSRC.
    val fci = Ids.int32() and 0xFFFFFFFFL
    // resolved starts out true only for broadcast calls.
    val c = Call(
      group = group, leg = inv.leg, localSsrc = 0L, to = inv.to,
      target = inv.target, remote = answer, srtp = srtp, rtp = inv.rtp,
      floorCh = inv.floorCh, participant = FloorParticipant(own, fci),
      floorSsrc = fci, privateMsg = ByteArray(0), kind = kind, urgency = urgency,
      caller = inv.info.callingUser,
      resolved = kind == CallKind.Broadcast,
    )
    this.call = c
    // Established calls clear the group to rejoin, as that field's comment says.
    rejoinGroup = null
    startMedia(c)
    updateCall(c)
    log.log(McxLog.Level.INFO, "in the ${kind.name.lowercase()} call (${urgency.name.lowercase()})")
  }

  /**
   * Closes both ports of a pending invitation, each inside runCatching, so a failed close does not
   * stop the other.
   */
  private fun dropInvited() {
    val inv = invited ?: return
    invited = null
    runCatching { inv.rtp.close() }; runCatching { inv.floorCh.close() }
  }

  /**
   * If this is called without an own identity, it does nothing. For example, with MAX at 20, an
   * earlier alert of ours for this group is dropped, the new one goes to the front, and anything
   * past twenty entries is cut off.
   */
  private fun ownAlert(groupUri: String, raise: Boolean) {
    val own = ownId ?: return
    // One alert per group and sender, newest first, at most MAX.
    alerts =
      (
        listOf(EmergencyAlert(groupUri, own, getNow(), raise)) +
          alerts.filterNot { it.groupUri == groupUri && it.from == own }
      ).take(MAX)
    // The state receives the same list object that was just built.
    _state.update { it.copy(alerts = alerts) }
    // A withdrawn alert may end the emergency of the current call.
    if (!raise) calmIfOver(groupUri)
  }

  /**
   * Drops the current call to Normal urgency when it is in this group, is above Normal, and no
   * active alert is left for the group.
   */
  private fun calmIfOver(groupUri: String) {
    val c = call ?: return
    if (c.group != groupUri || c.urgency == Urgency.Normal) return
    if (alerts.any { it.groupUri == groupUri && it.active }) return
    c.urgency = Urgency.Normal
    updateCall(c)
    log.log(McxLog.Level.INFO, "the emergency ended: the call is a normal call again")
  }

  /** Removes the alert of one sender in a group. */
  fun dismissAlert(groupUri: String, from: String) {
    // trySend never suspends, so this can be called from outside the loop. The change itself runs
    // when the loop takes it from inbox.
    inbox.trySend {
      alerts = alerts.filterNot { it.groupUri == groupUri && it.from == from }
      _state.update { it.copy(alerts = alerts) }
    }
  }

  companion object {
    /**
     * Upper bound on the alert list kept by ownAlert.
     */
    private const val MAX = 20
  }
}
