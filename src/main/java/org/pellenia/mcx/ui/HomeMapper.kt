/*
 * Turns one McxUiState snapshot into the display models for the home, video and messages screens.
 * The inputs are a fallback group list, known contacts, permission flags and the current time.
 * Each entry point works out "online" the same way, as a running service that is registered. Each
 * one prefers the service's live groups over the passed list and resolves names, masked ids and
 * HH:mm times through shared private helpers. people merges contacts with group members and feeds
 * both the home contact list and the message threads. Nothing is kept between calls, and nowMillis
 * alone decides which alerts and elsewhere entries are still fresh.
 */
package org.pellenia.mcx.ui

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.pellenia.mcx.android.McxContact
import org.pellenia.mcx.android.McxGroup
import org.pellenia.mcx.android.McxUiState
import org.pellenia.mcx.android.ServicePhase
import org.pellenia.mcx.android.UserIds
import org.pellenia.mcx.core.CallKind
import org.pellenia.mcx.core.DataMessage
import org.pellenia.mcx.core.DataStatus
import org.pellenia.mcx.core.FloorState
import org.pellenia.mcx.core.MediaStats
import org.pellenia.mcx.core.Registration
import org.pellenia.mcx.core.Urgency

/** Maps the service state to the home, video and messages screen models. */
object HomeMapper {
    /**
     * DateTimeFormatter is immutable and thread-safe, so this one instance serves every call.
     * Times are always rendered in the device's default zone.
     */
    private val HHMM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * Builds the whole home model in one pass. The defaulted parameters let callers omit the clock
     * and the two system-limit flags, and a fixed nowMillis makes the freshness filters
     * repeatable.
     */
    fun map(
        state: McxUiState,
        groups: List<McxGroup>,
        micGranted: Boolean,
        contacts: List<McxContact>,
        nowMillis: Long = System.currentTimeMillis(),
        backgroundLimited: Boolean = false,
        fullScreenBlocked: Boolean = false
    ): HomeUi {
        // A service that is running but still registering is not online, so group items, calls,
        // transmit and send all stay disabled until registration completes.
        val online = state.phase == ServicePhase.Running && state.registration == Registration.Registered
        val active = state.call
        val liveGroups = state.groups.map { McxGroup(it.uri, it.name) }
        // ifEmpty falls back to the passed groups only when the service reports none, so the live
        // list wins as soon as it holds one entry.
        val shownGroups = liveGroups.ifEmpty { groups }
        // A stored selection is kept only if it still names a shown group, otherwise the first
        // group is used, and it stays null with no groups. For example, selected g2 with shown
        // [g1, g3] gives g1.
        val selected = state.selected?.takeIf { s -> shownGroups.any { it.uri == s } }
            ?: shownGroups.firstOrNull()?.uri

        // In the call model, the queue text appears only while the floor is Queued and a position
        // is known. The status line shows the microphone prompt only when the service has no
        // status of its own.
        return HomeUi(
            identity = UserIds.mask(state.mcpttId),
            connection = when {
                // Phase is tested before registration, so a stopped service reads Offline even
                // when the last registration value was Registered.
                state.phase != ServicePhase.Running -> "Offline"
                state.registration == Registration.Registered -> "Registered"
                state.registration == Registration.Registering -> "Connecting..."
                else -> "Not registered"
            },
            registered = online,
            offline = state.phase != ServicePhase.Running,
            groups = shownGroups.map { g ->
                GroupItem(
                    uri = g.uri,
                    name = g.name,
                    joined = active?.groupUri == g.uri,
                    canJoin = online,
                    listening = g.uri !in state.muted,
                    selected = g.uri == selected
                )
            },
            call = active?.let { c ->
                CallUi(
                    groupName = if (c.kind == CallKind.Private) UserIds.mask(c.groupUri)
                        else groupName(shownGroups, c.groupUri),
                    floor = floorLabel(c.floor, c.talker != null),
                    talker = c.talker?.let { t -> if (UserIds.sameUser(t, state.mcpttId)) "You" else UserIds.mask(t) },
                    queue = c.queuePosition?.let { "Queue position $it" }.takeIf { c.floor == FloorState.Queued },
                    talking = c.floor == FloorState.HasPermission,
                    waiting = c.floor == FloorState.PendingRequest ||
                        c.floor == FloorState.Queued || c.floor == FloorState.PendingRelease,
                    pttEnabled = online && micGranted && !c.listenOnly,
                    kindLabel = kindLabel(c.kind, c.urgency),
                    emergency = c.urgency != Urgency.Normal,
                    listenOnly = c.listenOnly,
                    caller = c.caller?.takeIf { !UserIds.sameUser(it, state.mcpttId ?: "") }?.let(UserIds::mask),
                    groupUri = c.groupUri
                )
            },
            status = state.status ?: if (!micGranted) "Allow the microphone to talk." else null,
            renew = state.renewBy?.takeIf { state.phase == ServicePhase.Running }?.let {
                // renewBy is an epoch-millisecond instant, and the notice is shown only while the
                // service runs.
                val end = Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(HHMM)
                "Your session ends at $end. Sign in again to stay connected."
            },
            contacts = people(state, contacts).map {
                // Calling a contact is offered only while online and with no active call, so a
                // second call cannot start from the list.
                ContactItem(it.uri, it.name, canCall = online && active == null)
            },
            alerts = state.alerts
                .filter { it.active || nowMillis - it.atMillis < 120_000 }
                .map { a ->
                val gname = groupName(shownGroups, a.groupUri)
                // A null own id becomes an empty string here, and that flag selects the
                // first-person wording below. Only alerts that are active or under 120,000 ms old
                // reach this point.
                val mine = UserIds.sameUser(a.from, state.mcpttId ?: "")
                val at = a.atMillis.let {
                    Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(HHMM)
                }
                // Joining to respond is offered only for another user's active alert, while
                // online, and never for the group whose call is currently open.
                AlertUi(
                    text = when {
                        // The mine branches are tested before a.active, so the user's own alerts
                        // never use the third-person wording.
                        mine && a.active -> "YOUR EMERGENCY in $gname since $at"
                        mine -> "Your emergency in $gname ended at $at"
                        a.active -> "EMERGENCY: ${UserIds.mask(a.from)} in $gname since $at"
                        else -> "Emergency ended: ${UserIds.mask(a.from)} in $gname at $at"
                    },
                    active = a.active,
                    groupUri = a.groupUri,
                    canJoin = a.active && !mine && online && active?.groupUri != a.groupUri,
                    mine = mine,
                    from = a.from
                )
            },
            unread = state.messages.count { !it.outgoing && it.status == DataStatus.Received },
            talkGroup = selected?.let { groupName(shownGroups, it) },
            talkGroupUri = selected,
            idlePttEnabled = online && micGranted && selected != null,
            canSos = online,
            elsewhere = state.elsewhere
                .filter { nowMillis - it.atMillis < 90_000 && it.groupUri != active?.groupUri }
                .map {
                    // Entries survive 90,000 ms and are dropped for the group of the active call.
                    // The " by" suffix is left off when the caller is unknown or is the user.
                    ElsewhereUi(
                        groupUri = it.groupUri,
                        text = "${groupName(shownGroups, it.groupUri)}: " +
                            "${when (it.urgency) {
                                Urgency.Emergency -> "EMERGENCY call"
                                Urgency.ImminentPeril -> "imminent peril call"
                                Urgency.Normal -> "call"
                            }}" +
                            (it.caller?.takeIf { c -> !UserIds.sameUser(c, state.mcpttId ?: "") }
                                ?.let { c -> " by ${UserIds.mask(c)}" } ?: ""),
                        emergency = it.urgency != Urgency.Normal
                    )
                },
            notice = state.notice,
            backgroundLimited = backgroundLimited,
            fullScreenBlocked = fullScreenBlocked
        )
    }

    /**
     * An unknown uri is returned as its own label.
     */
    private fun groupName(groups: List<McxGroup>, uri: String): String =
        groups.firstOrNull { it.uri == uri }?.name ?: uri

    /**
     * Uses the same online and group rules as map, but reads the separate video call from
     * state.video.
     */
    fun video(state: McxUiState, groups: List<McxGroup>): VideoUi {
        val online = state.phase == ServicePhase.Running && state.registration == Registration.Registered
        val liveGroups = state.groups.map { McxGroup(it.uri, it.name) }
        val shownGroups = liveGroups.ifEmpty { groups }
        val active = state.video
        return VideoUi(
            groups = shownGroups.map {
                // Groups are disabled whenever a video call exists, not only while offline.
                GroupItem(it.uri, it.name, joined = active?.groupUri == it.uri, canJoin = online && active == null)
            },
            call = active?.let {
                // Unlike the voice call, PendingRelease does not count as requesting here.
                VideoCallUi(
                    name = shownGroups.firstOrNull { g -> g.uri == it.groupUri }?.name ?: it.groupUri,
                    label = it.caller?.takeIf { c -> !UserIds.sameUser(c, state.mcpttId ?: "") }
                        ?.let { c -> "Video call started by ${UserIds.mask(c)}" } ?: "Video call",
                    transmitter = it.transmitter?.let { t -> if (UserIds.sameUser(t, state.mcpttId)) "You" else UserIds.mask(t) },
                    sending = it.transmission == FloorState.HasPermission,
                    waiting = it.transmission == FloorState.PendingRequest || it.transmission == FloorState.Queued
                )
            },
            canJoin = online,
            status = state.status
        )
    }

    /**
     * Builds the thread list and, when open names a built thread, its messages. A null or unknown
     * id gives no open thread and an empty message list.
     */
    fun messages(
        state: McxUiState,
        groups: List<McxGroup>,
        contacts: List<McxContact>,
        open: String?
    ): MessagesUi {
        val online = state.phase == ServicePhase.Running && state.registration == Registration.Registered
        // every group and contact is reachable, even before the first exchange
        val byThread = state.messages.groupBy { it.thread }
        // The insertion order is groups, then people, then threads seen only in messages. The sort
        // below is stable, so threads without messages keep this order.
        val threadMap = linkedMapOf<String, ThreadItem>()
        val liveGroups = state.groups.map { McxGroup(it.uri, it.name) }
        // Groups use plain assignment and later entries use putIfAbsent, so an id shared with a
        // contact stays a group thread.
        for (g in liveGroups.ifEmpty { groups }) threadMap[g.uri] = ThreadItem(g.uri, g.name, true)
        for (c in people(state, contacts)) {
            threadMap.putIfAbsent(c.uri, ThreadItem(c.uri, c.name, false))
        }
        for ((thread, msgs) in byThread) {
            // A thread known only from its messages takes its group flag from the first message.
            // Private ids are masked, and group ids are shown raw.
            threadMap.putIfAbsent(thread, ThreadItem(thread, if (msgs.first().group) thread else UserIds.mask(thread), msgs.first().group))
        }
        // The preview is the last message's text or its file name, with newlines flattened and cut
        // to 60 characters. Only incoming messages still in Received count as unread. Threads
        // without messages sort as time 0, at the bottom.
        val threads = threadMap.values.map { t ->
            val msgs = byThread[t.id].orEmpty()
            t.copy(
                last = msgs.lastOrNull()?.let { it.text ?: ("File: " + it.file?.name) }
                    ?.replace('\n', ' ')?.take(60),
                unread = msgs.count { !it.outgoing && it.status == DataStatus.Received },
                atMillis = msgs.lastOrNull()?.atMillis
            )
        }.sortedByDescending { it.atMillis ?: 0L }
        val current = open?.let { id -> threads.firstOrNull { it.id == id } }
        // byThread has no null key, so a missing open thread yields an empty message list.
        return MessagesUi(
            threads = threads,
            open = current,
            items = byThread[current?.id].orEmpty().map { m ->
                item(m, current?.group == true) { uri -> contactName(state, contacts, uri) }
            },
            canSend = online,
            status = state.status
        )
    }

    /**
     * The user's own id is checked first. Contacts match through sameUser rather than exact string
     * equality, and unknown senders are masked.
     */
    private fun contactName(state: McxUiState, contacts: List<McxContact>, uri: String): String {
        if (UserIds.sameUser(uri, state.mcpttId)) return "You"
        return contacts.firstOrNull { UserIds.sameUser(it.uri, uri) }?.name ?: UserIds.mask(uri)
    }

    /**
     * A sender name is shown only on incoming messages in group threads, since a private thread
     * already implies its sender.
     */
    private fun item(
        m: DataMessage,
        inGroup: Boolean,
        nameOf: (String) -> String
    ) = MessageItem(
        id = m.id,
        outgoing = m.outgoing,
        sender = if (inGroup && !m.outgoing) nameOf(m.from) else null,
        text = m.text, fileName = m.file?.name,
        fileSize = m.file?.size?.let(::size), fileType = m.file?.type,
        canDownload = m.file != null && !m.outgoing,
        time = clock(m.atMillis),
        status = when {
            // An incoming message gets a status only once its file is downloaded. Outgoing
            // messages map each DataStatus to a label.
            !m.outgoing -> if (m.file != null && m.status == DataStatus.Downloaded)
                "Saved" else null
            m.status == DataStatus.Sending -> "Sending"
            m.status == DataStatus.Sent -> "Sent"
            m.status == DataStatus.Delivered -> "Delivered"
            m.status == DataStatus.Downloaded -> "Downloaded"
            m.status == DataStatus.Read -> "Read"
            m.status == DataStatus.Failed -> "Not sent"
            m.status == DataStatus.Undelivered -> "Not delivered"
            else -> null
        },
        failed = m.status == DataStatus.Failed || m.status == DataStatus.Undelivered
    )

    /**
     * Uses binary units. 1536 gives "1 KB" because shr 10 truncates, and 1,572,864 gives "1.5 MB".
     * String.format uses the default locale for the decimal sign.
     */
    private fun size(n: Long): String = when {
        n >= 1_048_576 -> "%.1f MB".format(n / 1_048_576.0)
        n >= 1024 -> "%d KB".format(n shr 10)
        else -> "$n B"
    }

    private fun clock(epochMillis: Long): String = Instant.ofEpochMilli(epochMillis)
        .atZone(ZoneId.systemDefault()).format(HHMM)

    /** Known contacts plus the members of joined groups, without the user. */
    fun people(state: McxUiState, contacts: List<McxContact>): List<McxContact> {
        val me = state.mcpttId ?: ""
        val result = linkedMapOf<String, McxContact>()
        // Passed contacts go in first, so their names win over masked group members with the same
        // uri.
        for (c in contacts) result.putIfAbsent(c.uri, c)
        for (g in state.groups) for (m in g.members) {
            result.putIfAbsent(m, McxContact(m, UserIds.mask(m)))
        }
        // The user is removed after merging, so they never appear even when listed as a contact or
        // member.
        return result.values.filter { !UserIds.sameUser(it.uri, me) }
    }

    /** One line of video frame counters. */
    fun videoCounters(sending: Boolean, s: MediaStats): String =
        if (sending) "Sent ${s.videoFramesSent} frames"
        else "Shown ${s.videoFramesShown} frames, keyframes asked ${s.keyframesAsked}"

    /**
     * Any kind other than Broadcast or Private reads as a group call. Urgency adds a capitalised
     * prefix, so Emergency with Private gives "EMERGENCY Private call".
     */
    fun kindLabel(kind: CallKind, urgency: Urgency): String {
        val base = when (kind) {
            CallKind.Broadcast -> "Broadcast"
            CallKind.Private -> "Private call"
            else -> "Group call"
        }
        return when (urgency) {
            Urgency.Emergency -> "EMERGENCY $base"
            Urgency.ImminentPeril -> "IMMINENT PERIL $base"
            Urgency.Normal -> base
        }
    }

    /**
     * someoneTalks only separates "Listening" from an idle floor under NoPermission. The when has
     * no else, so a new FloorState value fails to compile until it gets a label here.
     */
    fun floorLabel(floor: FloorState, someoneTalks: Boolean): String = when (floor) {
        FloorState.NoPermission -> if (someoneTalks) "Listening" else "Floor idle: press to talk"
        FloorState.PendingRequest -> "Requesting the floor..."
        FloorState.HasPermission -> "Talk now"
        FloorState.PendingRelease -> "Releasing the floor..."
        FloorState.Queued -> "Queued for the floor"
    }
}
