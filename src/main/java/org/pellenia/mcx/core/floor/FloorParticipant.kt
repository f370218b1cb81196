/*
 * Tracks one participant's side of push-to-talk floor control and turns key presses, incoming
 * floor messages and timer expiries into a list of actions for the caller to carry out: messages
 * to send, start or stop talking, and user notices. ptt, receive and expire all move the same
 * state, and the private enter resets the timer and queue data on every state change. Request and
 * release messages are retransmitted from expire until a reply arrives or the retry limit is
 * reached, so the caller must call expire once the time from nextDeadline has passed. All times
 * are caller-supplied longs, compared and added as milliseconds.
 */
package org.pellenia.mcx.core.floor

import org.pellenia.mcx.core.FloorState

class FloorParticipant(
    private val ownId: String,
    private val ssrc: Long,
) {
    /**
     * Changed only through enter, except for the direct assignment in startedWithImplicitRequest.
     */
    var state: FloorState = FloorState.NoPermission
        private set

    /**
     * Id of the party holding the floor; set to ownId on a grant and cleared when we drop to
     * NoPermission or the floor goes idle.
     */
    var talker: String? = null
        private set

    /**
     * Non-null only while Queued, because enter clears it on every other state.
     */
    var queuePosition: Int? = null
        private set

    /**
     * Makes the JVM getter isPressed, so Java callers see a boolean-style accessor.
     */
    @get:JvmName("isPressed")
    var pressed: Boolean = false
        private set

    /**
     * Absolute retransmission deadline; null means expire has nothing to do.
     */
    private var timerAt: Long? = null
    /**
     * Count of request or release messages sent in the current attempt, checked against C100 or
     * C101.
     */
    private var sent: Int = 0

    /**
     * Callers should schedule a call to expire at this time; null means no timer is running.
     */
    fun nextDeadline(): Long? {
        return this.timerAt
    }

    /**
     * A press from NoPermission or PendingRelease starts a new request. A release from
     * HasPermission, PendingRequest or Queued starts a release. Any other combination only records
     * the key state.
     */
    fun ptt(down: Boolean, now: Long): List<FloorAction> {
        this.pressed = down
        return if (down) {
            when (this.state) {
                FloorState.NoPermission,
                FloorState.PendingRelease,
                -> this.request(now)

                else ->
                    emptyList()
            }
        } else {
            when (this.state) {
                // StopTalking comes first, so media stops before the release message is sent.
                FloorState.HasPermission ->
                    listOf(FloorAction.StopTalking) + this.release(now)

                FloorState.PendingRequest,
                FloorState.Queued,
                ->
                    // Released before the grant arrived.
                    this.release(now)

                else -> emptyList()
            }
        }
    }

    /**
     * Enters PendingRequest with no timer and sent at zero, so expire never retransmits here. The
     * request is treated as already made, and the state waits for a grant, deny or queue message.
     */
    fun startedWithImplicitRequest(down: Boolean) {
        this.pressed = down
        if (down && this.state == FloorState.NoPermission) {
            this.state = FloorState.PendingRequest
            this.sent = 0
            this.timerAt = null
        }
    }

    /**
     * Any acknowledgement is added first, so it comes before the actions from the state change. A
     * grant is still applied when pressed is false, but granted then releases the floor at once.
     */
    fun receive(m: FloorMessage, now: Long): List<FloorAction> {
        val actions = ArrayList<FloorAction>(2)

        // A FloorAck is never itself acknowledged, which keeps two ends from acknowledging each
        // other in a loop.
        if (m.ackRequested && m.subtype != Subtype.FloorAck) {
            actions +=
                FloorAction.Send(
                    FloorMessage(
                        Subtype.FloorAck,
                        ssrc = this.ssrc,
                        source = FloorCodec.SOURCE_PARTICIPANT,
                        ackedType = m.subtype,
                    ),
                )
        }

        when (m.subtype) {
            Subtype.FloorGranted ->
                actions += this.granted(m, now)

            Subtype.FloorDeny -> {
                if (this.state == FloorState.PendingRequest || this.state == FloorState.Queued) {
                    this.enter(FloorState.NoPermission)
                    actions +=
                        FloorAction.Notice("floor denied: ${this.denyText(m.rejectCause)}")
                }
            }

            Subtype.FloorTaken -> {
                // An empty grantedParty keeps the talker already known instead of clearing it.
                this.talker = m.grantedParty.ifEmpty { this.talker }
                when (this.state) {
                    FloorState.HasPermission -> {
                        // Another party was given the floor: we lost it.
                        if (m.grantedParty.isNotEmpty() && m.grantedParty != this.ownId) {
                            this.enter(FloorState.NoPermission)
                            actions += FloorAction.StopTalking
                        }
                    }

                    FloorState.PendingRelease ->
                        // Someone else holds the floor, so our release is done.
                        this.enter(FloorState.NoPermission)

                    else -> {}
                }
            }

            Subtype.FloorIdle -> {
                this.talker = null
                when (this.state) {
                    FloorState.PendingRelease ->
                        // The normal release completion.
                        this.enter(FloorState.NoPermission)

                    FloorState.HasPermission -> {
                        // Idle while we still had the floor: stop talking.
                        this.enter(FloorState.NoPermission)
                        actions += FloorAction.StopTalking
                    }

                    else -> {}
                }
            }

            Subtype.FloorRevoke -> {
                if (this.state == FloorState.HasPermission) {
                    actions += FloorAction.StopTalking
                    actions +=
                        FloorAction.Notice("floor revoked: ${this.revokeText(m.rejectCause)}")
                    actions += this.release(now)
                }
            }

            Subtype.FloorQueuePositionInfo -> {
                val position = m.queue?.position
                if (position != null) {
                    if (position == FloorCodec.NOT_QUEUED && this.state == FloorState.Queued) {
                        // 254 means our queue entry is gone.
                        this.enter(FloorState.NoPermission)
                    } else if (
                        position != FloorCodec.NOT_QUEUED &&
                        (this.state == FloorState.PendingRequest || this.state == FloorState.Queued)
                    ) {
                        // Moving from PendingRequest to Queued goes through enter, which clears
                        // the timer, so retries of the request stop while queued.
                        this.enter(FloorState.Queued)
                        this.queuePosition = position
                    }
                }
            }

            else -> {}
        }

        return actions
    }

    /**
     * Example: request at now=1000 sends once and sets the deadline to 1500. expire(1500) and
     * expire(2000) resend, bringing sent to 3. expire(2500) finds sent equal to C100 and gives up
     * with a notice. A stale timer in any other state is cleared and yields nothing.
     */
    fun expire(now: Long): List<FloorAction> {
        val at = this.timerAt ?: return emptyList()
        if (now < at) {
            return emptyList()
        }

        return when (this.state) {
            FloorState.PendingRequest -> {
                if (this.sent < C100) {
                    this.sent += 1
                    this.timerAt = now + T100_MS
                    listOf(FloorAction.Send(FloorMessage(Subtype.FloorRequest, ssrc = this.ssrc)))
                } else {
                    this.enter(FloorState.NoPermission)
                    listOf(FloorAction.Notice("no answer to the floor request"))
                }
            }

            FloorState.PendingRelease -> {
                if (this.sent < C101) {
                    this.sent += 1
                    this.timerAt = now + T101_MS
                    listOf(FloorAction.Send(FloorMessage(Subtype.FloorRelease, ssrc = this.ssrc)))
                } else {
                    // Release retries run out silently, with no notice, unlike request retries.
                    this.enter(FloorState.NoPermission)
                    emptyList()
                }
            }

            else ->
                null.also { this.timerAt = null }
        }.orEmpty()
    }

    /**
     * Drops to NoPermission from any state, clearing the timer, queue position, talker and key
     * state. StopTalking is returned only if we held the floor.
     */
    fun reset(): List<FloorAction> {
        val wasTalking = this.state == FloorState.HasPermission
        this.enter(FloorState.NoPermission)
        this.talker = null
        this.pressed = false
        return if (wasTalking) {
            listOf(FloorAction.StopTalking)
        } else {
            emptyList()
        }
    }

    /**
     * When state covers every FloorState, so adding a state forces this branch list to be
     * extended.
     */
    private fun granted(m: FloorMessage, now: Long): List<FloorAction> =
        when (this.state) {
            FloorState.NoPermission,
            FloorState.PendingRequest,
            FloorState.Queued,
            ->
                if (this.pressed) {
                    this.enter(FloorState.HasPermission)
                    this.talker = this.ownId
                    // Passes the SSRC carried in the grant message, not our own ssrc.
                    listOf(FloorAction.StartTalking(m.grantedSsrc))
                } else {
                    // PTT is no longer held; hand the floor straight back.
                    this.release(now)
                }

            FloorState.PendingRelease ->
                // A grant while releasing: release again.
                this.release(now)

            FloorState.HasPermission ->
                // Already holding the floor.
                emptyList()
        }

    /**
     * sent starts at 1 because this call already sends the first request.
     */
    private fun request(now: Long): List<FloorAction> {
        this.enter(FloorState.PendingRequest)
        this.sent = 1
        this.timerAt = now + T100_MS
        return listOf(FloorAction.Send(FloorMessage(Subtype.FloorRequest, ssrc = this.ssrc)))
    }

    private fun release(now: Long): List<FloorAction> {
        this.enter(FloorState.PendingRelease)
        this.sent = 1
        this.timerAt = now + T101_MS
        return listOf(FloorAction.Send(FloorMessage(Subtype.FloorRelease, ssrc = this.ssrc)))
    }

    /**
     * Every transition clears timerAt, so any retry started before it is cancelled.
     */
    private fun enter(s: FloorState) {
        this.state = s
        this.timerAt = null
        if (s != FloorState.Queued) {
            this.queuePosition = null
        }
        if (s == FloorState.NoPermission && this.talker == this.ownId) {
            this.talker = null
        }
    }

    /**
     * Cause codes with no entry fall through to a generic text holding the number.
     */
    private fun denyText(cause: Int?): String =
        when (cause) {
            1 -> "another member is talking"
            2 -> "server error"
            3 -> "you are the only member in the call"
            5 -> "you may only listen"
            6 -> "no resources"
            7 -> "the queue is full"
            null -> "no reason given"
            else -> "cause $cause"
        }

    private fun revokeText(cause: Int?): String =
        when (cause) {
            1 -> "you are the only member in the call"
            2 -> "talked too long"
            4 -> "a higher priority member took the floor"
            null -> "no reason given"
            else -> "cause $cause"
        }

    /**
     * Retry limits and retry intervals for the request (C100, T100_MS) and the release (C101,
     * T101_MS).
     */
    companion object {
        const val C100: Int = 3
        const val C101: Int = 3
        const val T100_MS: Long = 500L
        const val T101_MS: Long = 500L
    }
}
