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
 * Sobe o service **sozinho após o aparelho ser ligado** ou o app ser atualizado, sem precisar
 * abrir o app — só se o usuário quer ficar online ([McxService.wantsOnline]).
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            -> {}
            else -> return
        }

        // Só ligamos sozinhos se o usuário quer ficar online.
        if (!McxService.wantsOnline(context)) return

        try {
            context.startForegroundService(
                Intent(context, McxService::class.java).setAction("org.pellenia.mcx.action.START"),
            )
            AppLog.info("back online by itself", "after=${if (intent.action == Intent.ACTION_BOOT_COMPLETED) "boot" else "update"}")
        } catch (e: Exception) {
            // O foreground-start pode ser recusado — nunca derrubar o receiver.
            AppLog.failure("not started after boot", e)
        }
    }
}
