/*
 * Hosts the Compose UI and turns Android system events into McxViewModel calls. Permission
 * results, resume, setup deep links and hardware key events all reach the ViewModel this way. The
 * UI gets three callbacks that go online or open system settings pages. Mic permission state is
 * pushed to the ViewModel after a permission request, on every resume, and at once when nothing is
 * missing. Setup links are read on creation and on each new intent.
 */
package org.pellenia.mcx

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import org.pellenia.mcx.android.CrashLog
import org.pellenia.mcx.android.SetupCode
import org.pellenia.mcx.ui.McxApp
import org.pellenia.mcx.ui.McxViewModel
import org.pellenia.mcx.ui.PelleniaMcxTheme

/** Host activity for the Compose UI. */
class MainActivity : ComponentActivity() {

  internal val vm: McxViewModel by viewModels()

  /**
   * Registered as a field initializer because result launchers must be registered before the
   * activity is started. The callback ignores the result map and rechecks only the mic, so a
   * notification denial does not change what the ViewModel is told.
   */
  private val permissionRequest =
      registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        vm.onPermissions(micGranted())
      }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Called ahead of super.onCreate, so it runs before any state restoration or Compose setup
    // below.
    CrashLog.install(this)
    super.onCreate(savedInstanceState)
    enableEdgeToEdge()
    setContent {
      PelleniaMcxTheme {
        McxApp(vm, onGoOnline = ::goOnline, onAllowBackground = ::allowBackground, onAllowFullScreen = ::allowFullScreen)
      }
    }
    // Skipped after rotation, when onResume still reports the current mic grant.
    if (savedInstanceState == null) askPermissions()
    if (savedInstanceState == null) setupLink(intent) // first creation only, not rotation
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setupLink(intent)
  }

  // Hand a VIEW intent carrying our own setup scheme to the ViewModel; anything else falls
  // through to a normal launch.
  private fun setupLink(intent: Intent?) {
    val uri = intent?.data ?: return
    // A link with data but another action, such as SEND, is ignored.
    if (intent.action != Intent.ACTION_VIEW) return
    if (uri.scheme != SetupCode.SCHEME) return
    vm.onSetupLink(uri.toString())
  }

  // Key down/up events go to the ViewModel first; consumed=true => swallow the event.
  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    if ((event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP)
      && vm.onKey(event.keyCode, event.action == KeyEvent.ACTION_DOWN, event.repeatCount)
    ) return true
    // Unconsumed events and other actions, such as ACTION_MULTIPLE, go through normal dispatch.
    return super.dispatchKeyEvent(event)
  }

  // Re-check the mic grant on return, e.g. from the system Settings app.
  override fun onResume() {
    super.onResume()
    vm.onPermissions(micGranted())
  }

  // Ask the system to exempt this package from battery optimizations; fall back to the
  // general battery optimization settings page.
  internal fun allowBackground() {
    // The package URI targets this app's own exemption dialog. If no activity handles it, the
    // general list opens instead, and runCatching drops any failure there too.
    val req = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
      .setData(Uri.parse("package:$packageName"))
    try {
      startActivity(req)
    } catch (_: ActivityNotFoundException) {
      runCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
    }
  }

  // Android 14+: open the full-screen intent access page for this app.
  internal fun allowFullScreen() {
    // Below Android 14 nothing happens, and any failure to start the page is swallowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
    runCatching {
      startActivity(
        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
          .setData(Uri.parse("package:$packageName"))
      )
    }
  }

  // Go online, and ask for the mic if it is not granted yet.
  internal fun goOnline() {
    vm.goOnline()
    // Only the mic is checked here, but askPermissions requests every missing permission from
    // wanted(), including notifications.
    if (!micGranted()) askPermissions()
  }

  private fun askPermissions() {
    val missing = wanted().filter {
      checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
    }
    // With nothing missing, the launcher never starts and so never fires its callback, so the
    // ViewModel is told true directly.
    if (missing.isEmpty()) vm.onPermissions(true) else permissionRequest.launch(missing.toTypedArray())
  }

  private fun wanted(): List<String> = buildList {
    add(Manifest.permission.RECORD_AUDIO)
    // The camera is for sending video; the service refuses to transmit video without it.
    add(Manifest.permission.CAMERA)
    // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions request
    // the mic and camera alone.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
  }

  private fun micGranted(): Boolean =
      checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
          PackageManager.PERMISSION_GRANTED
}
