package org.pellenia.mcx.android

import android.Manifest
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.view.Surface
import androidx.core.content.ContextCompat
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.pellenia.mcx.core.CallState
import org.pellenia.mcx.core.ClientState
import org.pellenia.mcx.core.DataFile
import org.pellenia.mcx.core.DataMessage
import org.pellenia.mcx.core.DataStatus
import org.pellenia.mcx.core.FloorState
import org.pellenia.mcx.core.McxClient
import org.pellenia.mcx.core.McxException
import org.pellenia.mcx.core.McxLog
import org.pellenia.mcx.core.MediaStats
import org.pellenia.mcx.core.Registration
import org.pellenia.mcx.core.Urgency

/**
 * Foreground service that owns the MCX client: while this runs the device is online for
 * calls.
 *
 * The activity only binds, renders the [state] flow and forwards commands back; start and
 * stop of the client are serialized by one lock.
 */
class McxService : Service() {

    companion object {
        const val ACTION_START = "org.pellenia.mcx.action.START"
        const val ACTION_PTT = "org.pellenia.mcx.action.PTT"
        const val ACTION_LEAVE = "org.pellenia.mcx.action.LEAVE"
        const val ACTION_OFFLINE = "org.pellenia.mcx.action.OFFLINE"

        /** The group list (GMS) is re-read every two minutes; affiliations follow it. */
        const val GROUPS_EVERY_MS = 120_000L

        /** How long a notice stays on screen. */
        const val NOTICE_MS = 6_000L

        /** Renewal of the session starts this long before it expires. */
        const val RENEW_LEAD_MS = 300_000L

        /** Pause between renewal attempts. */
        const val RENEW_RETRY_MS = 30_000L

        /** Renewal attempts stop this long before the session expires. */
        const val RENEW_RETRY_STOP_MS = 60_000L

        /** Debounce before persisting the chat. */
        const val SAVE_DELAY_MS = 1_000L

        @Volatile var running = false

        private const val EXPIRED = "Your session has expired. Sign in again."

        /** Upper bound for the goodbye to the server before the client is closed. */
        private const val GOODBYE_TIMEOUT_MS = 3_000L

        /** Wake lock ceiling while on a call, in case the end of the call never arrives. */
        private const val WAKE_LOCK_MAX_MS = 4 * 60 * 60 * 1000L

        /** Whether the user asked to be online; cleared by Go offline and Sign out. */
        fun wantsOnline(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("online", false)
        fun setWantsOnline(context: Context, on: Boolean) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("online", on).apply()
        }

        private const val PREFS = "pellenia-mcx-service"

        /** Whether the registration failed and no retry is scheduled. */
        fun givenUp(st: ClientState): Boolean =
            st.registration == Registration.Failed && st.retryAt == null

        /** User-facing reason for a failure. */
        fun describe(e: Throwable): String = when {
            e is McxException -> e.message?.clean().orEmpty().let { msg ->
                if (e.code == 0) msg.ifEmpty { "Not possible now" }
                else "SIP ${e.code}" + (if (msg.isNotEmpty()) " ($msg)" else "")
            }
            // SSLException first: it is an IOException too, and points to the certificate.
            e is SSLException -> "PELLENIA Core MCX could not be verified (certificate not from the provisioned CA)"
            e is SocketTimeoutException -> "PELLENIA Core MCX did not answer in time"
            e is ConnectException || e is NoRouteToHostException ||
                e is UnknownHostException -> "Cannot reach PELLENIA Core MCX"
            e is SecurityException -> "Microphone permission is missing"
            else -> "Connection error"
        }

        /** Printable ASCII only, at most 100 characters, trimmed. */
        private fun String.clean(): String =
            filter { it.code in 0x20..0x7e }.take(100).trim()
    }

    private val binder = LocalBinder()
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default +
        CoroutineExceptionHandler { _, e -> AppLog.failure("coroutine failed", e) })

    private val _state = MutableStateFlow(McxUiState())
    val state: StateFlow<McxUiState> = _state.asStateFlow()

    // Created in onCreate: they need a Context.
    internal lateinit var vault: TokenVault
    private lateinit var affiliations: Affiliations
    private lateinit var network: NetworkWatcher
    private lateinit var audio: AudioRouting
    private lateinit var wakeLock: PowerManager.WakeLock
    internal lateinit var notifications: ServiceNotifications
    private val videoSink = SurfaceVideoSink()
    private var camera: CameraVideoSource? = null

    // Serializes start and stop of the client.
    private val control = Mutex()

    // One user operation (join, call, switch, leave) at a time.
    private val operation = Mutex()

    @Volatile internal var provisioning: Provisioning? = null
    @Volatile private var client: McxClient? = null
    private var clientScope: CoroutineScope? = null
    private var clientWatch: Job? = null
    private var starting: Job? = null
    private var expiryTimer: Job? = null
    private var noticeTimer: Job? = null
    private var gmsJob: Job? = null
    private var gmsEtag: String? = null
    private var lastNoticeAt = 0L
    @Volatile private var lastStartId = 0
    @Volatile internal var session: Session? = null

    /** PTT hardware buttons: the media button session and the vendor broadcasts. */
    private var mediaSession: MediaSession? = null
    private var vendorPtt: BroadcastReceiver? = null
    @Volatile private var pttKeys = PttKeyConfig()

    /** Whether the live foreground call carried the microphone type. */
    @Volatile private var micForeground = false

    override fun onCreate() {
        super.onCreate()
        CrashLog.install(this)
        vault = TokenVault(this)
        affiliations = Affiliations(this)
        audio = AudioRouting(this)
        val power = getSystemService(PowerManager::class.java)
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PelleniaMcx:call").apply {
            setReferenceCounted(false)
        }
        notifications = ServiceNotifications(this) { provisioning?.groupName(it) ?: it }
        network = NetworkWatcher(this) { client?.networkChanged() }.also { it.start() }
        running = true
    }

    inner class LocalBinder : Binder() {
        fun getService(): McxService = this@McxService
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        when (intent?.action) {
            ACTION_PTT -> if (client != null) togglePtt() else stopSelf(startId)
            ACTION_LEAVE -> if (client != null) leaveGroup() else stopSelf(startId)
            ACTION_OFFLINE -> goOffline()
            else -> if (!enterForeground()) stopSelf() else scope.launch { begin() }
        }
        return START_STICKY
    }

    /** Swiping the app away does not stop the service. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        AppLog.info("app swiped away: staying online")
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        running = false
        network.stop()
        stopButtons()
        starting?.cancel()
        expiryTimer?.cancel()
        clientWatch?.cancel()
        try {
            client?.close()
        } catch (e: Exception) {
            AppLog.failure("client close failed", e)
        }
        client = null
        clientScope?.cancel()
        onCallChanged(null)
        scope.cancel()
        super.onDestroy()
    }

    // ---- commands from the UI ----------------------------------------------

    /**
     * Joins a group that provisioning or the server list knows, and remembers the
     * affiliation.
     */
    fun joinGroup(uri: String) {
        val prov = provisioning ?: return
        if (!isKnownGroup(uri)) return
        scope.launch {
            if (!operation.tryLock()) return@launch
            try {
                val c = client ?: return@launch
                c.joinGroup(uri)
                state.value.mcpttId?.let { affiliations.affiliate(it, uri) }
                AppLog.info("joined group")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLog.failure("join failed", e)
                publish { it.copy(status = "Could not join ${prov.groupName(uri)}: ${describe(e)}") }
            } finally { operation.unlock() }
        }
    }

    /**
     * Starts a call toward a group, or toward a single person when [private] is set.
     * Only group calls must name a known group.
     */
    fun startCall(uri: String, private: Boolean = false, broadcast: Boolean = false,
                  urgency: Urgency = Urgency.Normal) {
        provisioning ?: return
        if (!private && !isKnownGroup(uri)) return
        scope.launch {
            if (!operation.tryLock()) return@launch   // a call already being established
            try {
                val c = client ?: return@launch
                when {
                    private -> c.startPrivateCall(uri, urgency)
                    else -> c.startGroupCall(uri, broadcast, urgency)
                }
                AppLog.info("call started",
                    "kind=${if (private) "private" else if (broadcast) "broadcast" else "prearranged"} urgency=$urgency")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLog.failure("call start failed", e)
                showNotice("Could not start the call: ${describe(e)}")
            } finally { operation.unlock() }
        }
    }

    /**
     * Raises or cancels an emergency alert on a group. Raising also starts an emergency
     * call on it unless the current call already is one.
     */
    fun emergency(groupUri: String, raise: Boolean = true) {
        provisioning ?: return
        if (!isKnownGroup(groupUri)) return
        scope.launch {
            val c = client ?: return@launch
            try {
                c.sendEmergencyAlert(groupUri, raise)
                AppLog.warn(if (raise) "emergency alert raised" else "emergency alert cancelled")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLog.failure("emergency alert failed", e)
                publish { it.copy(status = "The emergency alert was not sent: ${describe(e)}") }
            }
            if (raise && c.state.value.call?.urgency != Urgency.Emergency) {
                startCall(groupUri, urgency = Urgency.Emergency)
            }
        }
    }

    /** Re-reads the group list from the server, now and every [GROUPS_EVERY_MS]. */
    private fun startGroupSync(c: McxClient) {
        gmsJob?.cancel()
        gmsJob = scope.launch {
            while (true) {
                syncGroups(c)
                delay(GROUPS_EVERY_MS)
            }
        }
    }

    /**
     * One read of the list. A failed or not-modified read keeps the groups in hand, and
     * the affiliations are re-applied regardless.
     */
    private suspend fun syncGroups(c: McxClient) {
        val prov = provisioning ?: return
        val sess = session ?: return
        try {
            val result = GmsClient(prov).fetch(sess, gmsEtag)
            if (result != null) {
                gmsEtag = result.etag
                publish { it.copy(groups = result.groups) }
                AppLog.info("groups from the server", "count=${result.groups.size}")
            }
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            AppLog.failure("group list not fetched", e)
        }
        applyAffiliation(c)
    }

    private fun applyAffiliation(c: McxClient) {
        val mcpttId = state.value.mcpttId ?: return
        val muted = affiliations.muted(mcpttId)
        val all = allGroups()
        val favorite = affiliations.selected(mcpttId)?.takeIf { it in all } ?: all.firstOrNull()
        publish { it.copy(muted = muted, selected = favorite) }
        val affiliated = all.filter { it !in muted }
        c.setAffiliation(affiliated)
        c.setScan(favorite, affiliated)
    }

    /** Every group worth listing: what the server published plus what is provisioned. */
    private fun allGroups(): List<String> =
        (state.value.groups.map { it.uri } + (provisioning?.groups?.map { it.uri } ?: emptyList())).distinct()

    /** Makes a group the one PTT talks on. */
    fun selectGroup(groupUri: String) {
        val mcpttId = state.value.mcpttId ?: return
        if (!isKnownGroup(groupUri)) return
        affiliations.setSelected(mcpttId, groupUri)
        client?.let { applyAffiliation(it) }
            ?: publish { it.copy(selected = groupUri) }
    }

    private fun selectedGroup(): String? =
        state.value.selected ?: allGroups().firstOrNull()

    /**
     * Adds a group to - or removes it from - what the device listens to. Offline it is
     * only recorded.
     */
    fun setListening(groupUri: String, on: Boolean) {
        val mcpttId = state.value.mcpttId ?: return
        val muted = affiliations.muted(mcpttId).toMutableSet()
        if (on) muted.remove(groupUri) else muted.add(groupUri)
        affiliations.setMuted(mcpttId, muted)
        val c = client
        if (c != null) applyAffiliation(c)
        else publish { it.copy(muted = muted) }
    }

    /** Stops listening to a group and leaves the call when it is on that group. */
    fun leaveGroup(groupUri: String) {
        setListening(groupUri, false)
        if (state.value.call?.groupUri == groupUri) leaveGroup()
    }

    /** A group is ours when provisioning says so, or when the server published it. */
    private fun isKnownGroup(uri: String): Boolean =
        provisioning?.isProvisionedGroup(uri) == true || state.value.groups.any { it.uri == uri }

    /** Leaves the group of the current call; the stored affiliation is dropped as well. */
    fun leaveGroup() {
        state.value.mcpttId?.let { affiliations.deaffiliate(it) }
        scope.launch {
            operation.withLock {
                val c = client ?: return@launch
                try {
                    c.leaveGroup(true)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    AppLog.failure("leave failed", e)
                }
            }
        }
    }

    /** Presses or releases the floor; a press with no call starts one on the selected group. */
    fun pushToTalk(pressed: Boolean) {
        val c = client ?: return
        c.pushToTalk(pressed)
        if (!pressed || c.state.value.call != null) return
        val target = selectedGroup() ?: run {
            showNotice("Choose a group to talk on.")
            return
        }
        startCall(target)
    }

    /** Press when the floor is not held, release otherwise. */
    private fun togglePtt() {
        val floor = client?.state?.value?.call?.floor
        pushToTalk(floor == null || floor == FloorState.NoPermission || floor == FloorState.PendingRelease)
    }

    /** Acknowledges the alert of [groupUri] from [from]. */
    fun dismissAlert(groupUri: String, from: String) {
        client?.dismissAlert(groupUri, from)
    }

    /** Switches to the call on [groupUri]. */
    fun switchTo(groupUri: String) {
        if (!isKnownGroup(groupUri)) return
        scope.launch {
            if (!operation.tryLock()) return@launch
            try {
                client?.switchTo(groupUri)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLog.failure("switch failed", e)
                val msg = if ((e as? McxException)?.code == 404)
                    "That call has ended." else "Could not switch: ${describe(e)}"
                showNotice(msg)
            } finally { operation.unlock() }
        }
    }

    /**
     * Raises the alarm on the current group (or the selected one) and opens it at
     * emergency urgency.
     */
    fun sos() {
        val group = state.value.call?.groupUri?.takeIf { isKnownGroup(it) }
            ?: selectedGroup() ?: run {
                showNotice("No group to send the emergency to.")
                return
            }
        scope.launch {
            val c = client ?: return@launch
            try {
                c.sendEmergencyAlert(group, true)
                AppLog.warn("emergency alert raised")
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLog.failure("emergency alert failed", e)
                showNotice("The emergency alert was not sent: ${describe(e)}")
            }
            // A call on this group is raised in place; with no call one is opened.
            val current = c.state.value.call
            try {
                when {
                    current == null -> c.startGroupCall(group, urgency = Urgency.Emergency)
                    current.groupUri == group -> c.raiseUrgency(Urgency.Emergency)
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLog.failure("emergency call failed", e)
                showNotice("The emergency call did not start: ${describe(e)}")
            }
        }
    }

    /** Shows a notice for [NOTICE_MS]. */
    private fun showNotice(text: String) {
        publish { it.copy(notice = text) }
        noticeTimer?.cancel()
        noticeTimer = scope.launch {
            delay(NOTICE_MS)
            publish { it.copy(notice = null) }
        }
    }

    /** Takes the device off the air and stops the service. */
    fun goOffline() {
        setWantsOnline(this, false)
        OnlineJob.cancelAll(this)
        shutdown(ServicePhase.Stopped, null, false)
    }

    /** Signs out: goes offline and erases the stored session and the chat log. */
    fun signOut() {
        setWantsOnline(this, false)
        OnlineJob.cancelAll(this)
        saveJob?.cancel()
        val mcpttId = state.value.mcpttId
        if (mcpttId != null) scope.launch(Dispatchers.IO) { messageStore.clear(mcpttId) }
        shutdown(ServicePhase.Stopped, null, clearSession = true)
    }

    /** Rebuilds the receivers after the keys changed in the settings. */
    fun reloadPttKeys() {
        pttKeys = PttKeyStore(applicationContext).load()
        val prov = provisioning
        if (client != null && prov != null) {
            stopButtons()
            try {
                startButtons(prov)
            } catch (e: Exception) {
                AppLog.failure("PTT buttons not set up", e)
            }
        }
    }

    /** One button event from whatever physical source produced it. */
    fun pttAct(act: PttAct) = when (act) {
        PttAct.Toggle -> togglePtt()
        PttAct.Press -> pushToTalk(true)
        PttAct.Release -> pushToTalk(false)
    }

    /** Builds the media button session and the vendor broadcast receiver when configured. */
    private fun startButtons(prov: Provisioning) {
        pttKeys = PttKeyStore(applicationContext).load()

        if (pttKeys.mediaButton && mediaSession == null) {
            val session = MediaSession(this, "pellenia-mcx-ptt")
            session.setCallback(object : MediaSession.Callback() {
                override fun onMediaButtonEvent(mediaButtonIntent: Intent): Boolean {
                    @Suppress("DEPRECATION")
                    val event = mediaButtonIntent.getParcelableExtra<KeyEvent>(
                        Intent.EXTRA_KEY_EVENT) ?: return false
                    val act = PttRules.onMediaButton(pttKeys, event.keyCode,
                        event.action == KeyEvent.ACTION_DOWN, event.repeatCount)
                    if (act != null) pttAct(act)
                    return act != null || PttRules.onMediaButton(pttKeys, event.keyCode,
                        true, 0) != null
                }
            }, Handler(Looper.getMainLooper()))
            session.setPlaybackState(PlaybackState.Builder()
                .setActions(PlaybackState.ACTION_PLAY_PAUSE)
                .setState(PlaybackState.STATE_PLAYING, 0L, 1f).build())
            session.isActive = true
            mediaSession = session
        }

        if (vendorPtt == null && (prov.pttDownActions.isNotEmpty() || prov.pttUpActions.isNotEmpty())) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent) {
                    when (intent.action) {
                        in prov.pttDownActions -> pttAct(PttAct.Press)
                        in prov.pttUpActions -> pttAct(PttAct.Release)
                    }
                }
            }
            val filter = IntentFilter()
            (prov.pttDownActions + prov.pttUpActions).forEach(filter::addAction)
            // Not exported: only the system, which sends the device's PTT key broadcasts, and this app reach it,
            // so no other app can key the microphone.
            ContextCompat.registerReceiver(this, receiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED)
            vendorPtt = receiver
            AppLog.warn("vendor PTT broadcasts on",
                "actions=${prov.pttDownActions.size + prov.pttUpActions.size}")
        }
    }

    /** Takes the receivers down; a no-op when they were never built. */
    private fun stopButtons() {
        mediaSession?.apply { isActive = false; release() }
        mediaSession = null
        vendorPtt?.let { runCatching { unregisterReceiver(it) } }
        vendorPtt = null
    }

    /** Flips the camera of the live transmission. */
    fun flipCamera() {
        camera?.flip()
    }

    /** Whether there is another camera to flip to. */
    fun canFlipCamera(): Boolean = camera?.canFlip() == true

    /** Whether a notification may show full screen. */
    fun canShowFullScreen(): Boolean = notifications.canShowFullScreen()

    /** Like [pushToTalk], but a press with no call starts a broadcast call. */
    fun broadcastPtt(pressed: Boolean) {
        val c = client ?: return
        c.pushToTalk(pressed)
        if (!pressed || c.state.value.call != null) return
        val target = selectedGroup() ?: run {
            showNotice("Choose a group to broadcast to.")
            return
        }
        startCall(target, broadcast = true)
    }

    /** Hands the screen's preview surface to the camera. */
    fun setCameraPreview(surface: Surface?) {
        camera?.setPreview(surface)
    }

    /** Live media statistics of the engine; null while offline. */
    fun videoStats(): MediaStats? = client?.mediaStats()

    /** Hands the video area's surface to the sink. */
    fun setVideoSurface(surface: Surface?) {
        videoSink.setSurface(surface)
    }

    /** Joins - or with [startCall] starts - a video call on a group. */
    fun joinVideo(groupUri: String, startCall: Boolean = false) {
        if (!isKnownGroup(groupUri)) return
        scope.launch {
            val c = client ?: return@launch
            try {
                if (startCall) c.startVideoCall(groupUri) else c.joinVideo(groupUri)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLog.failure("video call not joined", e)
                publish { it.copy(status = "Video call not joined: ${describe(e)}") }
            }
        }
    }

    /** Starts or stops sending video. */
    fun transmitVideo(on: Boolean) {
        if (on && !cameraGranted()) {
            publish { it.copy(status = "Allow the camera to send video.") }
            return
        }
        // Re-declare the foreground types so the camera type is included when sending.
        if (on) runCatching {
            startForeground(ServiceNotifications.FOREGROUND_ID, notifications.build(state.value), foregroundTypes())
        }
        client?.transmitVideo(on)
    }

    /** Leaves the video call. */
    fun leaveVideo() {
        scope.launch { client?.leaveVideo() }
    }

    /** Sends a chat text to a group or to a person. */
    fun sendText(thread: String, group: Boolean, text: String) {
        val body = text.trim()
        if (body.isEmpty() || group && !isKnownGroup(thread)) return
        scope.launch {
            val c = client ?: return@launch
            try {
                c.sendText(thread, group, body)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLog.failure("message not sent", e)
                publish { it.copy(status = "Message not sent: ${describe(e)}") }
            }
        }
    }

    /** Sends a file: uploaded to the file server, then announced to the peers. */
    fun sendFile(thread: String, group: Boolean, uri: Uri) {
        if (group && !isKnownGroup(thread)) return
        scope.launch {
            val c = client ?: return@launch
            val prov = provisioning ?: return@launch
            val sess = session ?: return@launch
            try {
                val (name, size) = withContext(Dispatchers.IO) { describeFile(uri) }
                // 50 MiB at most.
                if (size > FilesClient.MAX_FILE) {
                    publish { it.copy(status = "File too large: at most 50 MiB") }
                    return@launch
                }
                val mime = contentResolver.getType(uri) ?: "application/octet-stream"
                publish { it.copy(status = "Sending $name ...") }
                val resp = withContext(Dispatchers.IO) { uploadFile(uri, prov, sess, size, name, mime) }
                    ?: throw IOException("the file cannot be read")
                val file = DataFile(resp.url, name, mime, resp.size)
                c.sendFile(thread, group, file, resp.sha256)
                publish { it.copy(status = null) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLog.failure("file not sent", e)
                val why = e.message?.clean()?.ifEmpty { describe(e) } ?: describe(e)
                publish { it.copy(status = "File not sent: $why") }
            }
        }
    }

    /** Downloads a received file to the URI the user picked. */
    fun download(id: String, dest: Uri) {
        scope.launch {
            val msg = state.value.messages.firstOrNull { it.id == id } ?: return@launch
            val file = msg.file ?: return@launch
            val prov = provisioning ?: return@launch
            val sess = session ?: return@launch
            try {
                publish { it.copy(status = "Downloading ${file.name} ...") }
                withContext(Dispatchers.IO, DownloadJob(this@McxService, dest, prov, sess, file))
                client?.fileDownloaded(id)
                publish { it.copy(status = "Saved ${file.name}") }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                AppLog.failure("file not downloaded", e)
                val why = e.message?.clean()?.ifEmpty { describe(e) } ?: describe(e)
                publish { it.copy(status = "Download failed: $why") }
            }
        }
    }

    /** The conversation the user is reading: its messages are not notified. */
    @Volatile private var openThread: String? = null

    /** Opens a conversation, quiets its notifications and marks its texts read. */
    fun openThread(thread: String?) {
        openThread = thread
        thread ?: return
        notifications.cancelMessages()
        val c = client ?: return
        for (m in state.value.messages) {
            if (m.thread == thread && !m.outgoing && m.status == DataStatus.Received && m.file == null) {
                c.markRead(m.id)
            }
        }
    }

    /** Persists the chat after a change and notifies new incoming messages. */
    private fun onMessagesChanged(c: McxClient, list: List<DataMessage>) {
        // Captured now: the debounced save must use the id of this moment.
        val id = state.value.mcpttId ?: session?.mcpttId ?: return
        saveJob?.cancel()
        saveJob = scope.launch(Dispatchers.IO) {
            delay(SAVE_DELAY_MS)
            messageStore.save(id, list)
        }
        for (m in list) {
            if (m.outgoing || !seenMessages.add(m.id)) continue
            if (m.status != DataStatus.Received) continue
            if (m.thread == openThread) { if (m.file == null) c.markRead(m.id); continue }
            val title = if (m.group) groupNameOf(m.thread) else contactName(m.from)
            val body = (if (m.group) "${contactName(m.from)}: " else "") + (m.text ?: "File: ${m.file?.name}")
            notifications.message(title, body)
        }
    }

    /** Ids of messages already seen, so restored messages are not notified again. */
    private var seenMessages = HashSet<String>()

    private val messageStore by lazy { MessageStore(applicationContext) }
    private var saveJob: Job? = null

    private fun groupNameOf(uri: String): String =
        state.value.groups.firstOrNull { it.uri == uri }?.name ?: provisioning?.groupName(uri) ?: "a group"

    /** The name of a provisioned contact, else an anonymized id. */
    private fun contactName(uri: String): String =
        provisioning?.contacts?.firstOrNull { UserIds.sameUser(it.uri, uri) }?.name ?: UserIds.mask(uri)

    /** A file's name and size through the content resolver. */
    internal fun describeFile(uri: Uri): Pair<String, Long> {
        val cursor = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
        cursor?.use {
            if (it.moveToFirst()) {
                val name = it.getString(0)?.takeIf { s -> s.isNotBlank() } ?: "file"
                val size = if (!it.isNull(1)) it.getLong(1) else -1L
                return name to size
            }
        }
        return "file" to -1L
    }

    // ---- lifecycle ----------------------------------------------------------

    private fun foregroundTypes(): Int {
        val cam = if (cameraGranted()) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
        return cam or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
    }

    private fun cameraGranted(): Boolean =
        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /**
     * Puts the service in the foreground with the microphone type, falling back to a
     * type without the microphone when that is refused.
     */
    private fun enterForeground(): Boolean {
        val connecting = notifications.build(state.value.copy(registration = Registration.Registering))

        // Ordered best to worst.
        val ladder = listOf(
            foregroundTypes() to true,
            receiveOnlyTypes() to false,
        )
        for ((types, listens) in ladder) {
            try {
                startForeground(ServiceNotifications.FOREGROUND_ID, connecting, types)
                notifications.setPosting(true)
                micForeground = listens
                if (!listens) AppLog.warn("online without the microphone until the app is opened")
                return true
            } catch (e: Exception) {
                AppLog.failure(if (listens) "foreground start with the microphone refused"
                    else "foreground start refused", e)
            }
        }
        publish {
            it.copy(phase = ServicePhase.Stopped,
                status = "Open the app and allow the microphone to go online.")
        }
        return false
    }

    /** The fallback foreground type: no camera, no microphone. */
    private fun receiveOnlyTypes(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        else ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC

    /** Takes the microphone foreground type back once the app is opened. */
    fun ensureMicrophone() {
        if (micForeground || !notifications.posting) return
        try {
            startForeground(ServiceNotifications.FOREGROUND_ID, notifications.build(state.value), foregroundTypes())
            micForeground = true
            AppLog.info("microphone back: the app was opened")
        } catch (e: Exception) {
            AppLog.failure("microphone not taken", e)
        }
    }

    /**
     * Loads the provisioning and the stored session and comes online. Runs on the
     * service's scope, so the activity cannot cancel it.
     */
    internal suspend fun begin() {
        control.withLock {
            if (!notifications.posting && !enterForeground()) {
                stopSelf(lastStartId)
                return
            }
            var prov = provisioning
            if (prov == null) {
                try {
                    prov = withContext(Dispatchers.IO) { Provisioning.load(this@McxService) }
                    provisioning = prov
                } catch (e: ProvisioningException) {
                    shutdownLocked(ServicePhase.Stopped, e.message, clearSession = false)
                    return
                }
            }
            val loaded = withContext(Dispatchers.IO) { vault.load() }
            if (loaded == null) {
                shutdownLocked(ServicePhase.SignInRequired, "Sign in to continue.", clearSession = true)
                return
            }
            val current = fresh(loaded, prov) ?: return

            val previous = session
            session = current
            scheduleExpiry(current)
            // Same user and a client still trying: only the token is handed over.
            val reuse = client
            if (reuse != null && previous != null &&
                UserIds.sameUser(previous.mcpttId, current.mcpttId) && !givenUp(reuse.state.value)
            ) {
                try {
                    reuse.updateToken(current.accessToken)
                    return
                } catch (e: IllegalArgumentException) {
                    AppLog.failure("token update refused", e)
                }
            }

            closeClient()
            setWantsOnline(this@McxService, true)
            OnlineJob.watch(this@McxService)
            // The renewal notice the expiry timer may already have published for this session stays.
            publish { McxUiState(
                phase = ServicePhase.Running, mcpttId = current.mcpttId,
                registration = Registration.Registering, renewBy = it.renewBy,
            ) }
            // The groups are read again in full: the old ETag stood for the list just dropped.
            gmsEtag = null
            AppLog.info("service online", "id=${UserIds.mask(current.mcpttId)} groups=${prov.groups.size}")

            val c = newClient(prov)
            starting = scope.launch { firstRegister(c, current) }
        }
    }

    /** The first registration of a new client. */
    internal suspend fun firstRegister(c: McxClient, s: Session) {
        try {
            c.register(s.accessToken, s.mcpttId)
            AppLog.info("registered", "id=${UserIds.mask(s.mcpttId)}")
            affiliations.deaffiliate(s.mcpttId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: McxException) {
            AppLog.warn("register failed", "code=${e.code}")
        } catch (e: IllegalArgumentException) {
            // The token failed validation before any SIP was attempted.
            AppLog.failure("register failed", e)
            shutdown(ServicePhase.SignInRequired, "Sign in again.", true) { client == c }
        }
    }

    private fun newClient(prov: Provisioning): McxClient {
        val cs = CoroutineScope(SupervisorJob(scope.coroutineContext[Job]) + Dispatchers.Default)
        val c = McxClient(
            prov.clientConfig(),
            TlsConnector(prov.sslContext),
            AndroidUdpFactory(listOf(prov.sipHost)),
            MicInput(applicationContext),
            SpeakerOutput(),
            cs,
            log = McxLog { level, message -> AppLog.engine(level, message) },
            videoIn = (camera ?: CameraVideoSource(applicationContext).also { camera = it }),
            videoOut = videoSink,
        )
        clientScope = cs
        client = c
        // Stored messages are restored before registration, and counted as seen.
        session?.mcpttId?.let { id ->
            val saved = messageStore.load(id)
            seenMessages = HashSet(saved.map { it.id })
            c.restoreMessages(saved)
        }
        clientWatch = scope.launch { c.state.collect { onClientState(c, it) } }
        try {
            startButtons(prov)
        } catch (e: Exception) {
            AppLog.failure("PTT buttons not set up", e)
        }
        return c
    }

    /** Stops the buttons and jobs, closes the client and resets the call state. */
    private suspend fun closeClient() {
        stopButtons()
        gmsJob?.cancel()
        gmsJob = null
        starting?.cancel()
        starting = null
        clientWatch?.cancel()
        clientWatch = null
        val c = client ?: return
        client = null
        withContext(Dispatchers.IO + NonCancellable) { quietly("client close failed") { c.close() } }
        clientScope?.cancel()
        clientScope = null
        onCallChanged(null)
        publish { it.copy(registration = Registration.Unregistered, call = null) }
    }

    /** Stops the service under [control], only when [onlyIf] still holds then. */
    internal fun shutdown(phase: ServicePhase, status: String?, clearSession: Boolean,
                          onlyIf: () -> Boolean = { true }) {
        scope.launch {
            control.withLock {
                if (onlyIf()) shutdownLocked(phase, status, clearSession)
            }
        }
    }

    /** Caller holds [control]. */
    private suspend fun shutdownLocked(phase: ServicePhase, status: String?, clearSession: Boolean) {
        expiryTimer?.cancel(); expiryTimer = null
        starting?.cancelAndJoin(); starting = null
        client?.let { c ->
            withContext(NonCancellable) {
                // A bounded goodbye before the client is closed.
                try {
                    withTimeoutOrNull(GOODBYE_TIMEOUT_MS) { leaveAndUnregister(c) }
                } catch (e: Exception) {
                    AppLog.failure("goodbye failed", e)
                }
            }
        }
        closeClient()

        val identity = session?.mcpttId
        session = null
        if (clearSession) {
            withContext(Dispatchers.IO) { quietly("session not erased") { vault.clear() } }
        }
        _state.value = McxUiState(phase = phase, mcpttId = if (clearSession) null else identity, status = status)
        notifications.cancelRenewReminder()
        notifications.setPosting(false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf(lastStartId)
        AppLog.info("service stopped", "phase=$phase")
        if (phase == ServicePhase.Stopped && wantsOnline(this)) OnlineJob.retrySoon(this)
    }

    /** The session, renewed when it is within [RENEW_LEAD_MS] of expiring; null when stopped. */
    private suspend fun fresh(s: Session, prov: Provisioning): Session? {
        if (s.isValid(System.currentTimeMillis(), RENEW_LEAD_MS) || !s.renewable) return s
        return try {
            val refreshed = IdmsLogin(prov).refresh(s)
            withContext(Dispatchers.IO) { vault.save(refreshed) }
            refreshed
        } catch (e: IdmsRenewalRefused) {
            // The server refused the renewal: back to sign-in.
            shutdownLocked(ServicePhase.SignInRequired, e.message, clearSession = true)
            null
        } catch (e: IdmsException) {
            // Transient: the session is kept as long as it is still valid.
            if (s.isValid(System.currentTimeMillis())) return s
            shutdownLocked(ServicePhase.Stopped,
                status = "Could not renew the sign-in: ${e.message} Go online to try again.",
                clearSession = false)
            null
        }
    }

    /** Arms the renewal of [s] and the stop when it runs out (McxServiceRenewOrExpire.kt). */
    private fun scheduleExpiry(s: Session) {
        expiryTimer?.cancel()
        notifications.cancelRenewReminder()
        publish { it.copy(renewBy = null) }
        expiryTimer = scope.launch { renewOrExpire(s) }
    }

    /** Keeps a session renewed in place by the expiry timer. */
    internal fun persistRenewedSession(s: Session) = vault.save(s)

    /** After a quiet renewal: the client and a new timer take the renewed session through begin. */
    internal suspend fun notifyRenewedQuietly() = begin()

    // ---- engine callbacks ---------------------------------------------------

    internal fun onClientState(c: McxClient, st: ClientState) {
        onCallChanged(st.call)
        val value = _state.value
        if (st.registration == Registration.Registered && value.registration != Registration.Registered) {
            // Every (re)registration reads the group list again.
            startGroupSync(c)
            OnlineJob.registered(this)
        }
        publish { cur -> cur.copy(
            registration = st.registration,
            call = st.call,
            status = statusOf(st, cur.status),
            alerts = st.alerts,
            messages = st.messages,
            video = st.video,
            elsewhere = st.elsewhere,
        ) }

        st.notice?.takeIf { st.noticeAt != lastNoticeAt }?.let { raw ->
            lastNoticeAt = st.noticeAt
            showNotice(raw.replaceFirstChar(Char::uppercaseChar)
                .let { if (it.endsWith(".")) it else "$it." })
        }

        if (st.messages !== value.messages) onMessagesChanged(c, st.messages)

        st.alerts.firstOrNull()?.let { a ->
            val mine = UserIds.sameUser(a.from, state.value.mcpttId.orEmpty())
            // Compared by group, sender and time with the alerts known before.
            val isNew = value.alerts.none {
                it.groupUri == a.groupUri && it.from == a.from && it.atMillis == a.atMillis
            }
            // An ended alert silences the emergency notification unless another
            // user's alert is still active.
            if (!a.active && isNew
                && st.alerts.none { it.active && !UserIds.sameUser(it.from, state.value.mcpttId.orEmpty()) }) {
                notifications.cancelEmergency()
            }
            if (a.active && isNew && !mine) notifications.emergency(
                "Emergency alert", "${UserIds.mask(a.from)} in ${provisioning?.groupName(a.groupUri) ?: "a group"}")
        }
        // A call that just became an emergency, started by someone else.
        st.call?.let { call ->
            val isNewEmergency = call.urgency == Urgency.Emergency
                && value.call?.urgency != Urgency.Emergency
            if (isNewEmergency && call.caller != null &&
                !UserIds.sameUser(call.caller, state.value.mcpttId ?: "")
            ) notifications.emergency(
                "Emergency call", "${UserIds.mask(call.caller)} in ${provisioning?.groupName(call.groupUri) ?: "a call"}")
        }

        if (givenUp(st)) onGivenUp(c, st)
    }

    /**
     * Acts on a registration that will not be retried.
     *
     *  - 401: sign in again; the message says whether the session had expired.
     *  - 403: the account may not use the service; sign in with another one.
     *  - any other code: stop, keeping the session, so going online tries again.
     */
    private fun onGivenUp(c: McxClient, st: ClientState) {
        AppLog.warn("registration given up", "code=${st.failureCode}")
        val (next, reason, clearSession) = when {
            st.failureCode == 401 -> {
                val s = session
                val expired = s != null && !s.isValid(System.currentTimeMillis())
                Triple(ServicePhase.SignInRequired,
                    if (expired) EXPIRED
                    else "The server did not accept your session. Sign in again.", true)
            }
            st.failureCode == 403 -> Triple(ServicePhase.SignInRequired,
                "This account may not use PELLENIA Core MCX (SIP 403). Sign in with another account.", true)
            else -> Triple(ServicePhase.Stopped,
                "Registration stopped: ${st.lastError?.clean()?.ifEmpty { null } ?: "refused"}. " +
                    "Go online to try again.", false)
        }
        // Only the client that failed is torn down, not a newer one.
        shutdown(next, reason, clearSession) { client == c }
    }

    /** Status line from the engine's state and the device's network. */
    private fun statusOf(st: ClientState, last: String?): String? {
        val reason = st.lastError?.clean()?.ifEmpty { null }?.replaceFirstChar(Char::uppercaseChar)
        val retryAt = st.retryAt
        if (retryAt != null && network.available.value == false) return "Waiting for a network"
        return when {
            retryAt != null -> (reason ?: "Not connected") +
                ". Retrying in ${((retryAt - System.currentTimeMillis()).coerceAtLeast(0) + 999) / 1000} s."
            reason == null -> if (st.registration == Registration.Registered) null else last
            else -> reason
        }
    }

    private var inCall = false
    private fun onCallChanged(call: CallState?) {
        val active = call != null
        synchronized(this) {
            if (active == inCall) return
            inCall = active
        }
        if (active) {
            audio.enterCall()
            // Bounded, in case the end of the call never arrives.
            wakeLock.acquire(WAKE_LOCK_MAX_MS)
        } else {
            audio.exitCall()
            if (wakeLock.isHeld) wakeLock.release()
        }
    }

    // ---- shared mutations ---------------------------------------------------

    /** Atomic read-modify-write of [_state]; the notification follows the published value. */
    internal fun publish(change: (McxUiState) -> McxUiState) {
        var snapshot: McxUiState
        do {
            val cur = _state.value
            snapshot = change(cur)
        } while (!_state.compareAndSet(cur, snapshot))
        notifications.update(snapshot)
    }

    /** Runs [block], logging a failure instead of throwing it. */
    private fun quietly(event: String, block: () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            AppLog.failure(event, e)
        }
    }

}
