/*
 * Drives the app's screens from a single Screen state, alongside separate UI state flows for
 * setup, login, password change, PTT keys, home, video and messages. On construction it binds to
 * McxService without starting it, then runs boot, which loads provisioning and the stored session
 * to choose Setup, ConfigError, Login or Home. Sign-in, password change and setup run in
 * viewModelScope and persist through TokenVault before calling goOnline. goOnline starts the
 * foreground service only once the microphone permission is held. The home, video and messages
 * flows mirror the bound service's state flow, and most user actions are forwarded to the service,
 * doing nothing while none is bound.
 */
package org.pellenia.mcx.ui

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.view.KeyEvent
import android.view.Surface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.pellenia.mcx.android.AppLog
import org.pellenia.mcx.android.CrashLog
import org.pellenia.mcx.android.IdmsException
import org.pellenia.mcx.android.IdmsLogin
import org.pellenia.mcx.android.McxService
import org.pellenia.mcx.android.McxUiState
import org.pellenia.mcx.android.NotProvisioned
import org.pellenia.mcx.android.Provisioning
import org.pellenia.mcx.android.PttKeyConfig
import org.pellenia.mcx.android.PttKeyStore
import org.pellenia.mcx.android.PttMode
import org.pellenia.mcx.android.PttRules
import org.pellenia.mcx.android.ServicePhase
import org.pellenia.mcx.android.TokenVault

class McxViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Holds the session and username; every read and write here is moved to Dispatchers.IO.
     */
    internal val vault = TokenVault(app)

    /**
     * Stays null until boot loads a setup; signIn and changePassword return at once while it is
     * null, and the views see empty group and contact lists.
     */
    private val provisioning = MutableStateFlow<Provisioning?>(null)

    // Recomputed after permissions change.
    private val micGranted = MutableStateFlow(hasMic())
    /**
     * Whether battery optimizations apply to the app, and whether full-screen intents are allowed;
     * home re-queries both itself, so a change in either here only triggers a recomputation.
     */
    private val backgroundLimited = MutableStateFlow(isBackgroundLimited() to fullScreenAllowed())
    /**
     * Read once at construction and cleared only through dismissCrash.
     */
    private val lastCrash = MutableStateFlow<String?>(CrashLog.read(app))

    // ── Service binding ──
    private var bound = false
    /**
     * Null until onServiceConnected delivers a McxService.LocalBinder, and again once the service is
     * lost; a binder of any other type also leaves it null.
     */
    private val service = MutableStateFlow<McxService?>(null)

    /**
     * Starts at Loading until boot decides where to go.
     */
    internal val _screen = MutableStateFlow<Screen>(Screen.Loading)
    val screen: StateFlow<Screen> = _screen.asStateFlow()

    // ── Setup ───────────────────────────────────────────────────────────────
    internal val _setup = MutableStateFlow(SetupUi())
    val setup: StateFlow<SetupUi> = _setup.asStateFlow()

    internal val _login = MutableStateFlow(LoginUi())
    val login: StateFlow<LoginUi> = _login.asStateFlow()

    // ── Changing the password of the signed-in account ──
    private val _password = MutableStateFlow(PasswordUi())
    val password: StateFlow<PasswordUi> = _password.asStateFlow()

    // The window mirrors the state of the bound service.
    private val serviceState: StateFlow<McxUiState> =
        service.flatMapLatest { it?.state ?: flowOf(McxUiState()) }
            .stateIn(viewModelScope, SharingStarted.Eagerly, McxUiState())

    /**
     * The backgroundLimited value is discarded and both checks are re-run inside the lambda, so a
     * change in that flow only forces a fresh mapping.
     */
    val home: StateFlow<HomeUi> = combine(serviceState, provisioning, micGranted, backgroundLimited, lastCrash) { s, p, mic, _, crash ->
        HomeMapper.map(
            s, p?.groups ?: emptyList(), mic, p?.contacts ?: emptyList(),
            backgroundLimited = isBackgroundLimited(), fullScreenBlocked = !fullScreenAllowed(),
        ).copy(lastCrash = crash)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, HomeUi())

    /**
     * Bumped once a second while the video screen is open, so video re-reads counters that live in
     * the service and are not part of its flow.
     */
    private val videoTick = MutableStateFlow(0L)
    private var videoTicker: Job? = null

    /**
     * service.value is read directly rather than combined, so without videoTick a change in the
     * pipeline's stats would not re-emit.
     */
    val video: StateFlow<VideoUi> = combine(serviceState, provisioning, videoTick) { s, p, _ ->
        val ui = HomeMapper.video(s, p?.groups ?: emptyList())
        // The service owns the pipeline, so the counters have to come from it.
        val live = service.value
        // Counters exist only while a call is shown and the service returns stats; canFlip is
        // false when no service is bound.
        ui.copy(
            counters = ui.call?.let { c -> live?.videoStats()?.let { HomeMapper.videoCounters(c.sending, it) } },
            canFlip = live?.canFlipCamera() == true,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, VideoUi())

    /**
     * Null means the thread list is shown; a thread id means that thread is open.
     */
    private val openThread = MutableStateFlow<String?>(null)

    /** Messages for the activity: the threads collapsed, or one of them open. */
    val messages: StateFlow<MessagesUi> = combine(serviceState, provisioning, openThread) { s, p, open ->
        buildMessagesUi(s, p, open)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, MessagesUi())

    /**
     * Binding uses flag 0, so this connection only fires once something else has started the
     * service.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service.value = (binder as? McxService.LocalBinder)?.getService()
        }
        // The lost service is dropped; under Android's binding rules the still-registered
        // connection gets onServiceConnected again when the service comes back.
        override fun onServiceDisconnected(name: ComponentName?) { service.value = null }
        // The binding is dead; bind afresh.
        override fun onBindingDied(name: ComponentName?) {
            // unbind must run first to clear bound, otherwise bind would return early and no new
            // binding would be made.
            unbind()
            bind()
        }
    }

    /**
     * bind runs before boot so a service that is already running is mirrored even before
     * provisioning is loaded.
     */
    init {
        bind()
        viewModelScope.launch { boot() }
        // A service that needs a new sign-in sends the window to the login screen.
        viewModelScope.launch {
            // Tracks the previous phase so that only the transition into SignInRequired acts; for
            // example Running then SignInRequired triggers once, and a second SignInRequired
            // emission with a new error does not.
            var lastPhase: ServicePhase? = null
            serviceState.collect { st ->
                if (st.phase != lastPhase && st.phase == ServicePhase.SignInRequired) {
                    onSignInRequired(st.status)
                }
                lastPhase = st.phase
            }
        }
    }

    /**
     * Set by goOnline when the microphone is not granted, and consumed by onPermissions once it
     * is.
     */
    private var startWhenMicGranted = false

    /**
     * The username is trimmed, so " alice " is sent as "alice"; an empty trimmed name or an empty
     * password fails locally without a network call. The renewal flag survives the busy state and
     * a failure but is dropped on success.
     */
    fun signIn(username: String, password: String) {
        val p = provisioning.value ?: return
        if (_login.value.busy) return
        val trimmed = username.trim()
        val renewal = _login.value.renewal
        if (trimmed.isEmpty() || password.isEmpty()) {
            _login.value = LoginUi(error = "Enter your username and password.", username = trimmed, renewal = renewal)
            return
        }
        _login.value = LoginUi(busy = true, username = trimmed, renewal = renewal)
        // The session and username are saved before switching to Home and starting the service,
        // so they are kept even if starting the service fails.
        viewModelScope.launch { signInFlow(p, trimmed, password, renewal) }
    }

    fun openPasswordChange() {
        _password.value = PasswordUi()
        _screen.value = Screen.Password
    }

    fun closePasswordChange() {
        if (_password.value.busy) return
        _screen.value = Screen.Home
    }

    /**
     * Checks run in order and the first failure wins: new "abc" with repeat "abd" reports the
     * mismatch, not the short length.
     */
    fun changePassword(current: String, new: String, repeat: String) {
        val p = provisioning.value ?: return
        if (_password.value.busy) return

        if (new != repeat) {
            _password.value = PasswordUi(error = "The new passwords do not match.")
            return
        }
        if (new.length < 8) {
            _password.value = PasswordUi(error = "The new password needs at least 8 characters.")
            return
        }
        if (new == current) {
            _password.value = PasswordUi(error = "The new password must differ from the current one.")
            return
        }
        _password.value = PasswordUi(busy = true)

        viewModelScope.launch {
            // failure ends up null on success or holds the PasswordUi to show; the missing-session
            // branch sets its own error and returns directly.
            val failure = try {
                val (session, username) = withContext(Dispatchers.IO) { loadSessionForPasswordChange(this@McxViewModel) }
                // With no stored session or username, nothing is sent to the server.
                if (session == null || username.isEmpty()) {
                    _password.value = PasswordUi(error = "Sign in again first.")
                    return@launch
                }
                val idms = IdmsLogin(p)
                idms.changePassword(session, current, new)
                // Sign in with the new password at once, so the kept session is a fresh one.
                val fresh = idms.login(username, new)
                withContext(Dispatchers.IO) { saveRenewedSession(this@McxViewModel, fresh) }
                null
            } catch (c: CancellationException) {
                throw c
            } catch (e: IdmsException) {
                PasswordUi(error = e.message)
            } catch (e: Exception) {
                AppLog.failure("password change failed", e)
                PasswordUi(error = "The password change failed. Try again.")
            }
            if (failure != null) {
                _password.value = failure
                return@launch
            }
            _password.value = PasswordUi()
            _screen.value = Screen.Home
            goOnline()
        }
    }

    // ── Renewal ─────────────────────────────────────────────────────────────
    fun startRenewal() {
        // Error and busy are reset and renewal is set; the username stays.
        _login.update { LoginUi(error = null, username = it.username, renewal = true) }
        _screen.value = Screen.Login
    }

    fun cancelRenewal() {
        // Only a renewal that is not mid sign-in can be cancelled; otherwise the call does
        // nothing.
        if (_login.value.renewal && !_login.value.busy) {
            _login.update { it.copy(error = null, renewal = false) }
            _screen.value = Screen.Home
        }
    }

    /**
     * Without the microphone permission the start is deferred, not refused; onPermissions calls
     * back here once it is granted.
     */
    fun goOnline() {
        if (!micGranted.value) {
            // Without consent there is no microphone to hold open; remember the intent instead.
            startWhenMicGranted = true
            return
        }
        startWhenMicGranted = false
        val application = getApplication<Application>()
        try {
            // After the service is started, bind links to it; if a binding already exists, bind
            // returns early and the existing connection receives the service.
            application.startForegroundService(
                Intent(application, McxService::class.java).setAction(McxService.ACTION_START)
            )
            bind()
        } catch (e: Exception) {
            AppLog.failure("service start refused", e)
        }
    }

    fun goOffline() {
        service.value?.goOffline()
    }

    /**
     * Only a Running service is told to sign out. The vault is cleared in the background while the
     * screen switches at once, and the username stays in the login form.
     */
    fun signOut() {
        // A running service is told to sign out.
        if (serviceState.value.phase == ServicePhase.Running) {
            service.value?.signOut()
        }
        viewModelScope.launch { withContext(Dispatchers.IO) { clearVault(this@McxViewModel) } }
        _login.update { LoginUi(error = null, username = it.username) }
        _screen.value = Screen.Login
    }

    /**
     * Busy while the check runs on IO; a success fills confirmServer, a failure fills error, and
     * both clear busy.
     */
    fun checkSetup(code: String) {
        _setup.update { it.copy(code = code, error = null, busy = true) }
        viewModelScope.launch { checkSetupCode(this@McxViewModel, code) }
    }

    /**
     * On success, the old sign-in is cleared, setup is reset, and boot reruns to load the newly
     * installed provisioning and pick the next screen. On failure, busy is cleared and the
     * exception's message, or a fallback, is shown.
     */
    fun connect(code: String) {
        _setup.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { saveProvisioning(this@McxViewModel, code) }
                .onSuccess {
                    // A new setup does not keep the old sign-in.
                    withContext(Dispatchers.IO) { clearTokenVault(this@McxViewModel) }
                    _setup.value = SetupUi()
                    _screen.value = Screen.Loading
                    boot()
                }
                .onFailure { e ->
                    _setup.update {
                        it.copy(
                            busy = false,
                            error = e.message ?: "The setup could not be kept.",
                        )
                    }
                }
        }
    }

    /** Pick a different server. */
    fun changeServer() {
        // Prefills the current SIP host so the setup screen can show which server is in use.
        _setup.value = SetupUi(current = provisioning.value?.sipHost)
        _screen.value = Screen.Setup
    }

    /** Leave the confirmation, or step back out to where the user was. */
    fun setupBack() {
        // Two levels: first it leaves the server confirmation, then it returns to Login, but only
        // if a setup already exists; with neither, it stays put.
        if (_setup.value.confirmServer != null) {
            _setup.update { it.copy(confirmServer = null, domain = null, error = null) }
        } else if (provisioning.value != null) {
            _screen.value = Screen.Login
        }
    }

    /** A code arrived through a link rather than the camera. */
    fun onSetupLink(link: String) {
        // Resets the setup state with the link as the code and checks it immediately, as if the
        // user had entered it.
        _setup.value = SetupUi(code = link, current = provisioning.value?.sipHost)
        _screen.value = Screen.Setup
        checkSetup(link)
    }

    /**
     * These forwarders reach the service only while one is bound; otherwise the call is dropped.
     */
    fun join(groupUri: String) { service.value?.joinGroup(groupUri) }
    fun leave() { service.value?.leaveGroup() }
    fun callGroup(groupUri: String) { service.value?.startCall(groupUri) }

    // Broadcast is a group call flagged as such.
    fun broadcast(groupUri: String) { service.value?.startCall(groupUri, broadcast = true) }

    /**
     * The same service call raises an emergency with true and cancels it with false.
     */
    fun emergency(groupUri: String) { service.value?.emergency(groupUri, true) }
    fun cancelEmergency(groupUri: String) { service.value?.emergency(groupUri, false) }
    fun dismissAlert(groupUri: String, from: String) { service.value?.dismissAlert(groupUri, from) }
    fun callPerson(userUri: String) { service.value?.startCall(userUri, private = true) }
    fun setListening(groupUri: String, on: Boolean) { service.value?.setListening(groupUri, on) }

    /**
     * Clears both the stored crash and the flow, so home stops showing it.
     */
    fun dismissCrash() {
        CrashLog.clear(getApplication())
        lastCrash.value = null
    }
    fun leaveGroup(groupUri: String) { service.value?.leaveGroup(groupUri) }
    fun select(groupUri: String) { service.value?.selectGroup(groupUri) }
    fun switchTo(groupUri: String) { service.value?.switchTo(groupUri) }
    fun sos() { service.value?.sos() }

    /**
     * Declared before _ptt because _ptt's initializer loads from this store.
     */
    private val pttStore = PttKeyStore(app)

    private val _ptt = MutableStateFlow(pttUi(pttStore.load(), teaching = false))
    val pttButtons: StateFlow<PttButtonsUi> = _ptt.asStateFlow()

    /**
     * Key codes are sorted and named without the prefix, so KEYCODE_VOLUME_DOWN appears as
     * "VOLUME_DOWN". The last value counts the provisioned PTT down and up actions, and is 0 while
     * provisioning is null, as it is when _ptt is first built.
     */
    private fun pttUi(c: PttKeyConfig, teaching: Boolean): PttButtonsUi {
        val keys = c.keyCodes.sorted().map {
            it to KeyEvent.keyCodeToString(it).removePrefix("KEYCODE_")
        }
        return PttButtonsUi(
            keys,
            c.mode,
            c.mediaButton,
            teaching,
            (provisioning.value?.let { it.pttDownActions.size + it.pttUpActions.size } ?: 0),
        )
    }

    /** Save and tell a live service, which holds an older copy of the key set. */
    private fun savePtt(c: PttKeyConfig, teaching: Boolean = false) {
        // Stores first, then updates the screen, then asks a live service to reload, so the
        // service reads the saved set.
        pttStore.save(c)
        _ptt.value = pttUi(c, teaching)
        service.value?.reloadPttKeys()
    }

    /**
     * Reloads from the store so the action count reflects any provisioning loaded since
     * construction.
     */
    fun openPttButtons() {
        _ptt.value = pttUi(pttStore.load(), teaching = false)
        _screen.value = Screen.PttButtons
    }

    fun pttButtonsBack() {
        _ptt.value = _ptt.value.copy(teaching = false)
        _screen.value = Screen.Home
    }

    fun teachPttKey() {
        _ptt.value = _ptt.value.copy(teaching = true)
    }

    fun cancelTeachPttKey() {
        _ptt.value = _ptt.value.copy(teaching = false)
    }

    /**
     * Loads fresh from the store rather than from _ptt, so a change saved by another path is not
     * overwritten.
     */
    fun removePttKey(code: Int) {
        val c = pttStore.load()
        savePtt(c.copy(keyCodes = c.keyCodes - code))
    }

    fun setPttMode(mode: PttMode) {
        savePtt(pttStore.load().copy(mode = mode))
    }

    fun setPttMediaButton(on: Boolean) {
        savePtt(pttStore.load().copy(mediaButton = on))
    }

    /**
     * A hardware key from the Activity, with its down, up and repeat count.
     * Returns whether the key was taken.
     */
    fun onKey(code: Int, down: Boolean, repeat: Int): Boolean {
        // While teaching, a non-teachable key is handed back to the activity. A down event adds
        // the key, and savePtt's default also ends teaching, so that key's up event goes through
        // the normal path below.
        if (_ptt.value.teaching) {
            if (!PttRules.teachable(code)) return false
            if (down) {
                val c = pttStore.load()
                savePtt(c.copy(keyCodes = c.keyCodes + code))
            }
            return true
        }
        val c = pttStore.load()
        // A key is taken when PttRules yields an action or the key is a configured PTT key, so
        // configured keys are swallowed even when they produce no action.
        val act = PttRules.onKey(c, code, down, repeat)
        if (act != null) service.value?.pttAct(act)
        return act != null || code in c.keyCodes
    }

    /**
     * Any earlier ticker is cancelled first so repeated opens do not stack several one-second
     * loops.
     */
    fun openVideo() {
        _screen.value = Screen.Video
        videoTicker?.cancel()
        videoTicker = viewModelScope.launch {
            while (true) {
                delay(1_000)
                videoTick.value = videoTick.value + 1
            }
        }
    }

    /**
     * Stopping the ticker ends the per-second recomputation of video.
     */
    fun videoBack() {
        videoTicker?.cancel()
        videoTicker = null
        _screen.value = Screen.Home
    }

    fun flipCamera() {
        service.value?.flipCamera()
    }

    fun setCameraPreview(surface: Surface?) {
        service.value?.setCameraPreview(surface)
    }

    fun joinVideo(groupUri: String) {
        service.value?.joinVideo(groupUri)
    }

    /**
     * Same call as joinVideo, with the extra true flag.
     */
    fun startVideo(groupUri: String) {
        service.value?.joinVideo(groupUri, true)
    }

    fun transmitVideo(on: Boolean) {
        service.value?.transmitVideo(on)
    }

    fun leaveVideo() {
        service.value?.leaveVideo()
    }

    fun setVideoSurface(surface: Surface?) {
        service.value?.setVideoSurface(surface)
    }

    fun openMessages() {
        openThread.value = null
        _screen.value = Screen.Messages
    }

    /**
     * The local thread drives the messages view, and the service is told separately which thread
     * is on screen.
     */
    fun openThread(thread: String) {
        openThread.value = thread
        // The service is told which thread is on screen.
        service.value?.openThread(thread)
    }

    /** Back from a thread to the list, from the list to the window. */
    fun messagesBack() {
        // Clearing the open thread tells the service none is on screen; only from the list does
        // back leave to Home.
        if (openThread.value != null) {
            openThread.value = null
            service.value?.openThread(null)
        } else {
            _screen.value = Screen.Home
        }
    }

    /** Send to the thread that is open. */
    fun sendText(text: String) {
        // Uses the thread resolved in the messages flow; with none open, nothing is sent.
        val thread = messages.value.open ?: return
        service.value?.sendText(thread.id, thread.group, text)
    }

    fun attach(uri: Uri) {
        val thread = messages.value.open ?: return
        service.value?.sendFile(thread.id, thread.group, uri)
    }

    fun download(id: String, dest: Uri) {
        service.value?.download(id, dest)
    }

    fun pushToTalk(pressed: Boolean) {
        service.value?.pushToTalk(pressed)
    }

    /** Re-evaluate after settings changed (returned from the system dialogs). */
    fun onPermissions(micAllowed: Boolean) {
        micGranted.value = micAllowed
        backgroundLimited.value = isBackgroundLimited() to fullScreenAllowed()
        service.value?.ensureMicrophone()
        if (micAllowed && startWhenMicGranted) goOnline()
    }

    /**
     * Loads provisioning on IO. A missing setup leads to Setup, any other failure to ConfigError,
     * and a usable one to Login or Home depending on whether a session is stored.
     */
    private suspend fun boot() {
        // A missing setup is not a corrupt one, and only corruption earns the
        // configuration error.
        val loaded = try {
            withContext(Dispatchers.IO) { Provisioning.load(getApplication()) }
        } catch (e: NotProvisioned) {
            // Nothing to connect to yet; a setup link that came in meanwhile stays.
            if (_screen.value != Screen.Setup) _setup.value = SetupUi()
            _screen.value = Screen.Setup
            return
        } catch (e: Exception) {
            // Something is stored but is not a usable provisioning.
            AppLog.failure("provisioning invalid", e)
            _screen.value = Screen.ConfigError(e.message ?: "The app's provisioning is invalid.")
            return
        }
        provisioning.value = loaded
        // A setup link that came in meanwhile is shown over the stored setup, as on a running app.
        if (_screen.value == Screen.Setup) return _setup.update { it.copy(current = loaded.sipHost) }
        // Session and username are read together off the main thread; a stored username is shown
        // even when no session remains.
        val loadedSession = withContext(Dispatchers.IO) { loadSessionAndUsername(this@McxViewModel) }
        val session = loadedSession.first
        // The account shown is the kept one without asking the network.
        _login.update { it.copy(username = loadedSession.second) }
        if (session == null) {
            _screen.value = Screen.Login
        } else {
            _screen.value = Screen.Home
            goOnline()
        }
    }

    /**
     * The service needs a new sign-in. On the login screen only the error is
     * updated; from home the user is sent to sign in. A sign-in in progress is
     * left alone.
     */
    internal fun onSignInRequired(message: String?) {
        // On Login, a null message keeps the current error and renewal is cleared. Screens other
        // than Login and Home are left unchanged.
        if (_screen.value == Screen.Login) {
            _login.update {
                if (it.busy) it else it.copy(error = message ?: it.error, renewal = false)
            }
            return
        }
        if (_screen.value != Screen.Home) return
        _login.update {
            if (it.busy) it else LoginUi(error = message ?: "Sign in again.", username = it.username)
        }
        _screen.value = Screen.Login
    }

    /**
     * Below API 34 this is always true; a missing NotificationManager is also treated as allowed.
     */
    private fun fullScreenAllowed(): Boolean = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        true
    } else {
        (getApplication<Application>().getSystemService(NotificationManager::class.java)
            ?.canUseFullScreenIntent()) ?: true
    }

    fun broadcastPtt(pressed: Boolean) {
        service.value?.broadcastPtt(pressed)
    }

    /**
     * True when the app is not exempt from battery optimizations; without a PowerManager it
     * reports false.
     */
    private fun isBackgroundLimited(): Boolean {
        val app = getApplication<Application>()
        val pm = app.getSystemService(PowerManager::class.java) ?: return false
        return !pm.isIgnoringBatteryOptimizations(app.packageName)
    }

    private fun hasMic(): Boolean = getApplication<Application>().checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * Flag 0 does not create the service; bound records bindService's result, so a failed attempt
     * can be retried by a later call.
     */
    private fun bind() {
        if (bound) return
        val application = getApplication<Application>()
        bound = application.bindService(Intent(application, McxService::class.java), connection, 0)
    }

    /**
     * Clears the flag before unbinding, and ignores the IllegalArgumentException the platform
     * throws for a connection that is not registered.
     */
    private fun unbind() {
        if (!bound) return
        bound = false
        try { getApplication<Application>().unbindService(connection) } catch (_: IllegalArgumentException) {}
    }

    /**
     * Releases the binding when the ViewModel is discarded; the service itself is not stopped
     * here.
     */
    override fun onCleared() {
        unbind()
        super.onCleared()
    }
}
