/*
 * Settings of the hardware PTT keys: the learned keys with their Remove buttons, teaching a new
 * key (the key itself reaches the view model through the activity), hold or toggle mode, and the
 * headset media button.
 */
package org.pellenia.mcx.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.pellenia.mcx.android.PttMode

@Composable
fun PttButtonsScreen(state: PttButtonsUi, actions: PttButtonsActions, modifier: Modifier = Modifier) {
    BackHandler(onBack = actions.onBack)
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ScreenHeader("PTT buttons", actions.onBack)
        Text("Keys that talk", style = MaterialTheme.typography.titleMedium)
        if (state.keys.isEmpty()) {
            Text("No key yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        for ((code, label) in state.keys) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.weight(1f))
                TextButton(onClick = { actions.onRemove(code) }) { Text("Remove") }
            }
        }
        if (state.teaching) {
            Text("Press the key now…", color = MaterialTheme.colorScheme.primary)
            OutlinedButton(onClick = actions.onCancelTeach) { Text("Cancel") }
        } else {
            Button(onClick = actions.onTeach) { Text("Add a key") }
        }
        Text("Mode", style = MaterialTheme.typography.titleMedium)
        for (mode in PttMode.entries) {
            Row(
                Modifier.fillMaxWidth().selectable(state.mode == mode, onClick = { actions.onMode(mode) }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = state.mode == mode, onClick = { actions.onMode(mode) })
                Text(
                    when (mode) {
                        PttMode.Hold -> "Hold the key to talk"
                        PttMode.Toggle -> "Press once to talk, again to stop"
                    },
                )
            }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Headset or Bluetooth media button talks", Modifier.weight(1f))
            Switch(checked = state.mediaButton, onCheckedChange = actions.onMediaButton)
        }
        if (state.vendorIntents > 0) {
            Text(
                "PTT buttons of the device maker: ${state.vendorIntents} broadcasts set up by your NMS.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
