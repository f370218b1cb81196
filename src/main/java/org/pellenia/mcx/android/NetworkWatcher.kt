/*
 * Follows the system default network through a callback that start registers and stop removes,
 * keeping the tracked network in a volatile field and mirroring its presence in the available
 * StateFlow. The field is seeded from the active network at construction, so the first onAvailable
 * for that same network is not a change. After a loss the field is null, so the next onAvailable
 * always calls onChanged, even for the network that was lost.
 */
package org.pellenia.mcx.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Follows the default network and calls [onChanged] when it is replaced by
 * another network (wi‑fi ↔ cellular / another network).
 */
internal class NetworkWatcher(context: Context, private val onChanged: () -> Unit) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private var registered = false

    /** The current default network, `null` while there is none. */
    @Volatile
    private var current: Network? = connectivity.getActiveNetwork()

    /** Whether a default network is available right now. */
    private val _available = MutableStateFlow(current != null)
    val available = _available.asStateFlow()

    private val callback =
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                val previous = current
                current = network
                _available.value = true
                // Availability alone never means "changed": only an
                // actual exchange of the default network gets handled.
                if (previous != network) {
                    AppLog.info("network changed")
                    onChanged()
                }
            }

            // A late loss of an older network, reported after the switch to a new one, leaves the
            // tracked network and the flow untouched.
            override fun onLost(network: Network) {
                // Only losing the tracked network counts.
                if (current == network) {
                    current = null
                    _available.value = false
                    AppLog.info("network lost")
                }
            }
        }

    fun start() {
        // Registering one callback object twice makes the platform throw, so repeated calls return
        // here.
        if (registered) return
        connectivity.registerDefaultNetworkCallback(callback)
        registered = true
    }

    fun stop() {
        if (!registered) return
        registered = false
        try {
            connectivity.unregisterNetworkCallback(callback)
        } catch (_: IllegalArgumentException) {
            // Already unregistered.
        }
    }
}
