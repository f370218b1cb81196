/*
 * Starts McxService as a foreground service with the START action after the device finishes
 * booting or this app is replaced, but only when McxService.wantsOnline says the user wants to be
 * online. Any other broadcast action returns at once. A refused start is logged by exception class
 * and not rethrown, so the receiver itself never fails.
 */
package org.pellenia.mcx.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Starts the service **by itself after the device boots** or the app is updated, without
 * opening the app — only if the user wants to be online ([McxService.wantsOnline]).
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> {}
            else -> return
        }

        // We only start by ourselves if the user wants to be online.
        if (!McxService.wantsOnline(context)) return

        try {
            context.startForegroundService(
                Intent(context, McxService::class.java).setAction(McxService.ACTION_START),
            )
            AppLog.info("back online by itself", "after=${if (intent.action == Intent.ACTION_BOOT_COMPLETED) "boot" else "update"}")
        } catch (e: Exception) {
            // The foreground start may be refused — never bring the receiver down.
            AppLog.failure("not started after boot", e)
        }
    }
}
