/*
 * The service's notifications: the ongoing one of the foreground service (with Leave, PTT and
 * Go offline), new messages, emergencies (full screen where allowed) and the reminder to sign in
 * again before the session ends. Each kind has its own channel and its own id.
 */
package org.pellenia.mcx.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.text.DateFormat
import org.pellenia.mcx.R
import org.pellenia.mcx.core.Registration

class ServiceNotifications(
    private val context: Context,
    private val groupName: (String) -> String,
) {
    private val manager = context.getSystemService(NotificationManager::class.java)

    /** Whether the foreground notification is live; [update] posts nothing while it is not. */
    @Volatile private var live = false
    val posting: Boolean get() = live

    /** What the ongoing notification shows now, so an unchanged state is not posted again. */
    @Volatile private var shown: List<Any?>? = null

    init {
        manager.createNotificationChannels(listOf(
            NotificationChannel(CALL, context.getString(R.string.notification_channel_call),
                NotificationManager.IMPORTANCE_LOW).apply {
                description = context.getString(R.string.notification_channel_call_description)
            },
            NotificationChannel(MESSAGES, "Messages", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(EMERGENCY, "Emergencies", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(SESSION, "Sign-in", NotificationManager.IMPORTANCE_DEFAULT),
        ))
    }

    fun setPosting(on: Boolean) {
        live = on
        if (!on) shown = null
    }

    /** The ongoing notification of the foreground service for [state]. */
    fun build(state: McxUiState): Notification {
        val call = state.call
        val text = when {
            call != null -> context.getString(R.string.notification_in_call, groupName(call.groupUri))
            state.registration == Registration.Registered -> context.getString(R.string.notification_registered)
            else -> state.status ?: "Connecting…"
        }
        return builder(CALL)
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)
            .apply {
                if (call != null) addAction(action(context.getString(R.string.action_leave), McxService.ACTION_LEAVE))
                if (state.registration == Registration.Registered) addAction(action("PTT", McxService.ACTION_PTT))
                addAction(action("Go offline", McxService.ACTION_OFFLINE))
            }
            .build()
    }

    /** Refreshes the ongoing notification while the service is in the foreground. */
    fun update(state: McxUiState) {
        if (!live) return
        val key = listOf(state.call?.groupUri, state.registration, state.status)
        if (key == shown) return
        shown = key
        manager.notify(FOREGROUND_ID, build(state))
    }

    /** Whether emergencies may open full screen (Android 14 asks the user for it). */
    fun canShowFullScreen(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager.canUseFullScreenIntent()

    fun message(title: String, body: String) {
        manager.notify(MESSAGE_ID, builder(MESSAGES)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .build())
    }

    fun cancelMessages() = manager.cancel(MESSAGE_ID)

    fun emergency(title: String, body: String) {
        manager.notify(EMERGENCY_ID, builder(EMERGENCY)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(Notification.CATEGORY_ALARM)
            .setAutoCancel(true)
            .apply { openApp()?.let { setFullScreenIntent(it, true) } }
            .build())
    }

    fun cancelEmergency() = manager.cancel(EMERGENCY_ID)

    /** Asks the user to sign in again before [expiresAtMillis]. */
    fun renewReminder(expiresAtMillis: Long) {
        val at = DateFormat.getTimeInstance(DateFormat.SHORT).format(expiresAtMillis)
        manager.notify(RENEW_ID, builder(SESSION)
            .setContentTitle("Sign in again")
            .setContentText("Your session ends at $at. Open the app to sign in again.")
            .setWhen(expiresAtMillis)
            .setShowWhen(true)
            .setAutoCancel(true)
            .build())
    }

    fun cancelRenewReminder() = manager.cancel(RENEW_ID)

    private fun builder(channel: String): Notification.Builder =
        Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_mcx)
            .setColor(context.getColor(R.color.pellenia_teal))
            .setContentTitle(context.getString(R.string.app_name))
            .apply { openApp()?.let { setContentIntent(it) } }

    private fun openApp(): PendingIntent? =
        context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }

    /** A button that sends [serviceAction] to the running service. */
    private fun action(title: String, serviceAction: String): Notification.Action {
        val intent = Intent(context, McxService::class.java).setAction(serviceAction)
        val pending = PendingIntent.getService(context, serviceAction.hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return Notification.Action.Builder(null, title, pending).build()
    }

    internal companion object {
        const val CALL = "call"
        const val MESSAGES = "messages"
        const val EMERGENCY = "emergency"
        const val SESSION = "session"

        /** The id McxService passes to startForeground. */
        const val FOREGROUND_ID = 1001
        const val MESSAGE_ID = 1002
        const val EMERGENCY_ID = 1003
        const val RENEW_ID = 1004
    }
}
