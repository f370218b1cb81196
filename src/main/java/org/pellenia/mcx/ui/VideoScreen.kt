/*
 * Video group call. With no call it lists the groups to join or start a call on; in a call it
 * shows the received video and, while sending, the camera preview. Both areas are SurfaceViews
 * whose surfaces go to the view model when created and null when destroyed.
 */
package org.pellenia.mcx.ui

import android.content.Context
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun VideoScreen(state: VideoUi, actions: VideoActions, modifier: Modifier = Modifier) {
    BackHandler(onBack = actions.onBack)
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        ScreenHeader("Video", actions.onBack)
        state.status?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        state.counters?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall) }
        val call = state.call
        if (call == null) {
            if (state.groups.isEmpty()) Text("No groups yet.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            for (g in state.groups) {
                val enabled = state.canJoin && g.canJoin
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
                    Text(g.name, Modifier.weight(1f))
                    OutlinedButton(onClick = { actions.onJoin(g.uri) }, enabled = enabled) { Text("Join") }
                    Button(onClick = { actions.onStart(g.uri) }, enabled = enabled) { Text("Start") }
                }
            }
        } else {
            Text(call.name, style = MaterialTheme.typography.titleMedium)
            Text(call.label, style = MaterialTheme.typography.bodyMedium)
            call.transmitter?.let { Text("Video from $it", style = MaterialTheme.typography.bodySmall) }
            SurfaceArea(Modifier.fillMaxWidth().aspectRatio(4f / 3f), overlay = false, actions.onSurface)
            if (call.sending) SurfaceArea(Modifier.size(120.dp, 160.dp), overlay = true, actions.onPreview)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { actions.onTransmit(!call.sending) }, enabled = !call.waiting) {
                    Text(
                        when {
                            call.sending -> "Stop sending"
                            call.waiting -> "Waiting…"
                            else -> "Send video"
                        },
                    )
                }
                OutlinedButton(onClick = actions.onFlip, enabled = state.canFlip) { Text("Flip camera") }
                OutlinedButton(onClick = actions.onLeave) { Text("Leave") }
            }
        }
    }
}

/** A SurfaceView that hands its surface to [onSurface] while it exists. */
@Composable
private fun SurfaceArea(modifier: Modifier, overlay: Boolean, onSurface: (Surface?) -> Unit) {
    AndroidView(
        factory = { context: Context ->
            SurfaceView(context).apply {
                // The preview lies over the received video's window, so it needs the upper layer.
                setZOrderMediaOverlay(overlay)
                holder.addCallback(object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) = onSurface(holder.surface)
                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
                    override fun surfaceDestroyed(holder: SurfaceHolder) = onSurface(null)
                })
            }
        },
        modifier = modifier,
    )
}
