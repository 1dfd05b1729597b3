package com.altetro.cipher

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** The incoming-call notification, and its Answer/Decline actions when they come back. */
class HuddleCallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = when (intent?.action) {
            ACTION_ANSWER -> "answer"
            ACTION_DECLINE -> "decline"
            else -> null
        }
        val conv = intent?.getStringExtra(HuddleCallController.EXTRA_CONV) ?: ""
        if (action != null) {
            val conn = HuddleConnectionService.activeConnection
            if (conn != null && conn.conversationId == conv) {
                if (action == "answer") conn.onAnswer() else conn.onReject()
            } else {
                // Telecom refused the call: the notification was all there was.
                cancelNotification(this)
                HuddleCallController.dispatchAction(action, conv)
            }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val NOTIFICATION_ID = 5
        const val CHANNEL = "cipher_calls"
        const val ACTION_ANSWER = "com.altetro.cipher.HUDDLE_ANSWER"
        const val ACTION_DECLINE = "com.altetro.cipher.HUDDLE_DECLINE"

        fun showIncomingNotification(ctx: Context, conv: String, name: String) {
            HybridNotifications.createChannels(ctx)
            val full = HybridNotifications.openConversation(ctx, conv, NOTIFICATION_ID)
            val n = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(name)
                .setContentText("Incoming huddle")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(full)
                .setFullScreenIntent(full, true)
                .addAction(0, "Answer", actionIntent(ctx, ACTION_ANSWER, conv))
                .addAction(0, "Decline", actionIntent(ctx, ACTION_DECLINE, conv))
                .build()
            NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, n)
        }

        fun cancelNotification(ctx: Context?) {
            if (ctx == null) return
            NotificationManagerCompat.from(ctx).cancel(NOTIFICATION_ID)
        }

        private fun actionIntent(ctx: Context, action: String, conv: String): PendingIntent {
            val i = Intent(ctx, HuddleCallService::class.java).setAction(action)
                .putExtra(HuddleCallController.EXTRA_CONV, conv)
            return PendingIntent.getService(ctx, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
    }
}
