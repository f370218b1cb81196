/*
 * Renders the whole app as one scaffold whose body is picked by the view model's current screen
 * state, and each branch draws one screen from its own state flow on the same view model. The
 * screen flow is always collected, but a screen's own flow is collected only inside its branch, so
 * state for hidden screens is not observed. User events go back to the view model as method
 * references, grouped into action holders for screens with many handlers. Host callbacks for going
 * online and allowing background or full-screen use reach only the home screen.
 */
package org.pellenia.mcx.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** Route the current [Screen] to the right composable. */
@Composable
fun McxApp(
    vm: McxViewModel,
    onGoOnline: () -> Unit,
    onAllowBackground: () -> Unit = {},
    onAllowFullScreen: () -> Unit = {},
) {
    // Collection follows the lifecycle, so screen changes are not delivered while the host is
    // stopped, and the last value is shown again when it resumes.
    val screen by vm.screen.collectAsStateWithLifecycle()
    Scaffold { padding ->
        val modifier = Modifier.padding(padding)
        // Binding the value to a local lets the ConfigError branch smart-cast and read its
        // message, which the delegated property alone does not allow.
        when (val current = screen) {
            // The loading state has no view model state of its own: it shows only the logo above a
            // spinner, centred in the padded area.
            Screen.Loading -> Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    PelleniaLogo()
                    CircularProgressIndicator()
                }
            }
            is Screen.ConfigError -> ConfigError(current.message, modifier)
            Screen.Setup -> {
                // Collected inside the branch, so the subscription starts when this screen appears
                // and is dropped when the screen state moves on.
                val ui by vm.setup.collectAsStateWithLifecycle()
                SetupScreen(ui, vm::checkSetup, vm::connect, vm::setupBack, modifier)
            }
            Screen.Login -> {
                val ui by vm.login.collectAsStateWithLifecycle()
                LoginScreen(ui, vm::signIn, vm::changeServer, modifier, vm::cancelRenewal)
            }
            Screen.Home -> {
                val home by vm.home.collectAsStateWithLifecycle()
                // Keyed on the view model and the three host callbacks, so the same actions object
                // is reused while only the home state changes, and it is rebuilt if any key is
                // replaced.
                val actions = remember(vm, onGoOnline, onAllowBackground, onAllowFullScreen) {
                    // Arguments are positional, so their order must match the HomeActions
                    // constructor exactly; swapping two handlers of the same type would still
                    // compile.
                    HomeActions(
                        vm::leave,
                        vm::pushToTalk,
                        onGoOnline,
                        vm::goOffline,
                        vm::signOut,
                        vm::startRenewal,
                        vm::openPasswordChange,
                        vm::broadcastPtt,
                        vm::sos,
                        vm::callPerson,
                        vm::setListening,
                        vm::select,
                        vm::switchTo,
                        vm::leaveGroup,
                        vm::dismissCrash,
                        vm::cancelEmergency,
                        vm::dismissAlert,
                        vm::openMessages,
                        vm::openVideo,
                        vm::openPttButtons,
                        onAllowBackground,
                        onAllowFullScreen,
                    )
                }
                HomeScreen(home, actions, modifier)
            }
            Screen.PttButtons -> {
                val ui by vm.pttButtons.collectAsStateWithLifecycle()
                // The actions object here is built inline, so it is a new instance on every
                // recomposition of this branch.
                PttButtonsScreen(
                    ui,
                    PttButtonsActions(
                        vm::pttButtonsBack,
                        vm::teachPttKey,
                        vm::removePttKey,
                        vm::setPttMode,
                        vm::setPttMediaButton,
                        vm::cancelTeachPttKey,
                    ),
                    modifier,
                )
            }
            Screen.Video -> {
                val ui by vm.video.collectAsStateWithLifecycle()
                VideoScreen(
                    ui,
                    VideoActions(
                        vm::videoBack,
                        vm::joinVideo,
                        vm::startVideo,
                        vm::transmitVideo,
                        vm::leaveVideo,
                        vm::setVideoSurface,
                        vm::setCameraPreview,
                        vm::flipCamera,
                    ),
                    modifier,
                )
            }
            Screen.Messages -> {
                val ui by vm.messages.collectAsStateWithLifecycle()
                MessagesScreen(
                    ui,
                    MessagesActions(
                        vm::openThread,
                        vm::messagesBack,
                        vm::sendText,
                        vm::attach,
                        vm::download,
                    ),
                    modifier,
                )
            }
            Screen.Password -> {
                val ui by vm.password.collectAsStateWithLifecycle()
                // The password screen returns through closePasswordChange, which stays put while
                // a change is in flight.
                PasswordScreen(ui, vm::changePassword, vm::closePasswordChange, modifier)
            }
        }
    }
}

@Composable
private fun ConfigError(message: String, modifier: Modifier) {
    // Shown for the ConfigError state, with a fixed heading over the supplied message in the
    // theme's error colour; it offers no action, so the user cannot leave this state from here.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("This build is not provisioned correctly", style = MaterialTheme.typography.titleLarge)
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
