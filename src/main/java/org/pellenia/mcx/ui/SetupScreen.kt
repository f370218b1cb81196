/*
 * Draws a setup form whose step is chosen entirely by the SetupUi it receives. While confirmServer
 * is null, the user edits a code held in local saveable state and submits it through onCheck. Once
 * the caller fills confirmServer, the same card shows a confirmation view that passes that code to
 * onConnect or calls onBack. Moving between steps is the caller's job, since the composable only
 * reports choices. busy disables every control, error shows in whichever step is active, and
 * current changes the heading and adds a keep-existing button.
 */
package org.pellenia.mcx.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * NMS connection setup.
 *
 * Two steps: enter the setup code and check it, then — only on this
 * explicit consent — connect.
 */
@Composable
fun SetupScreen(
    state: SetupUi,
    onCheck: (String) -> Unit,
    onConnect: (String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the typed text through recomposition and configuration changes. Its
    // initial value comes from state.code only on first composition, so a later change to
    // state.code reaches the field only through the effect below.
    val code = rememberSaveable { mutableStateOf(state.code) }

    // Adopt a non-empty prefilled code whenever it changes.
    LaunchedEffect(state.code) {
        // An empty state.code is skipped, so clearing it upstream never wipes what the user typed.
        // For example, a prefilled "ABC" replaces the field's text, but a later "" leaves the text
        // alone. Because the effect is keyed on state.code, it does not refire while that value is
        // unchanged.
        if (state.code.isNotEmpty()) code.value = state.code
    }

    // imePadding plus vertical scrolling keeps the card and its buttons reachable when the
    // keyboard covers the lower part of the screen.
    Column(
        modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // widthIn caps the form at 460 dp so it does not stretch across wide screens. On narrower
        // screens it takes whatever width is available.
        Column(
            Modifier.widthIn(max = 460.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BrandHeader(
                when {
                    // The heading wording depends only on whether a server is already connected,
                    // not on which step is showing.
                    state.current == null -> "Connect this phone to your PELLENIA Core MCX"
                    else -> "Connect this phone to another PELLENIA Core MCX"
                },
            )
            Spacer(Modifier.height(28.dp))

            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.surfaceContainerLowest,
                ),
                elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
            ) {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Reading confirmServer into a local val lets the compiler smart-cast it to
                    // non-null in the confirmation branch.
                    val confirm = state.confirmServer
                    if (confirm == null) {
                        // Step 1 — paste the setup code; check only.
                        Text(
                            "Setup code",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "In your NMS open PELLENIA Core, MCX. Scan its QR code with this phone's camera, or " +
                                "copy its setup code and paste it here.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(12.dp))
                        // The field is disabled while busy, so the text cannot change while a
                        // check is in flight.
                        OutlinedTextField(
                            value = code.value,
                            onValueChange = { code.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.busy,
                            label = { Text("Paste the setup code") },
                            maxLines = 6,
                            minLines = 3,
                        )
                        state.error?.let { err ->
                            Spacer(Modifier.height(12.dp))
                            ErrorBanner(err)
                        }
                        Spacer(Modifier.height(16.dp))
                        // The button stays disabled for blank or whitespace-only text, so onCheck
                        // never gets such a code. Any other text is passed untrimmed, exactly as
                        // typed.
                        Button(
                            onClick = { onCheck(code.value) },
                            Modifier
                                .fillMaxWidth()
                                .height(52.dp),
                            enabled = !state.busy && code.value.isNotBlank(),
                        ) {
                            Text("Check the setup code")
                        }
                    } else {
                        // Step 2 — confirm the server before connecting.
                        Text(
                            "Connect to this server?",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(12.dp))
                        // Groups the server's domain and host into one tinted block, kept
                        // separate from the warning text below it.
                        Surface(
                            Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.small,
                            color = MaterialTheme.colorScheme.secondaryContainer,
                            contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                        ) {
                            Column(
                                Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text("▸ ", fontWeight = FontWeight.Bold)
                                    Text(
                                        state.domain ?: confirm,
                                        maxLines = 2,
                                        fontWeight = FontWeight.Bold,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // The host is the server being confirmed.
                                Text(
                                    confirm,
                                    Modifier.padding(top = 2.dp, start = 12.dp),
                                    maxLines = 2,
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Only if this is your site's server: the app will trust it for sign-in, " +
                                "calls and messages.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Errors from the connect attempt show here, beside the server details,
                        // instead of in the hidden step-one layout.
                        state.error?.let { err ->
                            Spacer(Modifier.height(12.dp))
                            ErrorBanner(err)
                        }
                        Spacer(Modifier.height(16.dp))
                        // onConnect gets the code from local state. The field cannot edit it in
                        // this step, so it is the text that was checked unless a new non-empty
                        // state.code arrives meanwhile.
                        Button(
                            onClick = { onConnect(code.value) },
                            Modifier
                                .fillMaxWidth()
                                .height(52.dp),
                            enabled = !state.busy,
                        ) {
                            Text("Yes, this is my server: connect")
                        }
                        // Both this button and the keep button call onBack, so the caller alone
                        // decides what going back means in each situation.
                        TextButton(
                            onClick = onBack,
                            Modifier.fillMaxWidth(),
                            enabled = !state.busy,
                        ) {
                            Text("No, go back")
                        }
                    }
                }
            }

            // Shown only when a server is already connected.
            state.current?.let { current ->
                Spacer(Modifier.height(8.dp))
                // The label interpolates current with a string template, so its wording depends on
                // how that value converts to a string. Like the other controls, it is disabled
                // while busy.
                TextButton(onClick = onBack, enabled = !state.busy) {
                    Text("Keep $current")
                }
            }
        }
    }
}
