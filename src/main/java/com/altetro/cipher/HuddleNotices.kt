package com.altetro.cipher

import android.content.Context
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** The huddle-started notice shown instead of a call while the app is in the foreground. */
object HuddleNotices {
    /** The same answer as the notification policy: true holds the notice back. */
    fun shouldHoldBack(context: Context, conv: String): Boolean = PushService.shouldHoldBack(context, conv)

    /** Posts the notice (extra `cipher_huddle_start`, so the tray logic never counts it); a tap opens [conv]. */
    fun notifyHuddleStarted(context: Context, conv: String, name: String, title: String) {
        HybridNotifications.createChannels(context)
        val id = "huddle:$conv".hashCode()
        val notification = NotificationCompat.Builder(context, HuddleCallService.CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText("$name started a huddle")
            .addExtras(Bundle().apply { putBoolean("cipher_huddle_start", true) })
            .setAutoCancel(true)
            .setContentIntent(HybridNotifications.openConversation(context, conv, id))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
