package com.altetro.cipher

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Calendar
import java.util.TimeZone

/**
 * FCM receiver. Handles `dismiss`, `huddle` and `wakeup` data messages:
 * tray cleanup, incoming huddle notices and calls, and the native drain
 * (HybridCore) that posts message notifications and keeps the tray in sync.
 */
class PushService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Dismiss: the conversation was read elsewhere, so clear its tray
        // entry and its outstanding claim.
        val data = message.data
        if (data["cipher"] == "dismiss") {
            val dismissConv = data["conv"]
            // A missing or empty conv still ends the handling of this push, with nothing cleared.
            if (!dismissConv.isNullOrEmpty()) dismissConversation(this, dismissConv)
            return
        }

        // Incoming huddle: a plain notice while in the foreground, otherwise
        // the full incoming-call UI.
        if (data["cipher"] == "huddle") {
            val conv = data["conv"] ?: ""
            val name = data["from"] ?: ""
            if (conv.isNotEmpty() && !HuddleNotices.shouldHoldBack(this, conv)) {
                if (AppVisibility.foreground) {
                    // The sender name is passed for both name arguments.
                    HuddleNotices.notifyHuddleStarted(this, conv, name, name)
                } else {
                    HuddleCallController.showIncomingCall(this, conv, name, name)
                }
            }
            return
        }

        // Any cipher value other than dismiss, huddle or wakeup is ignored.
        if (data["cipher"] != "wakeup") return
        // Test push (`test=1`): the drain is bypassed and a plain confirmation
        // is posted, subject to the notification policy and the
        // POST_NOTIFICATIONS permission.
        val test = data["test"] == "1"
        if (test) {
            if (shouldHoldBack(this, "") ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                    android.content.pm.PackageManager.PERMISSION_GRANTED)
            ) return
            HybridNotifications.createChannels(this)
            // The launch intent opens the app, and FLAG_UPDATE_CURRENT reuses request code 0.
            val openApp = PendingIntent.getActivity(
                this, 0,
                packageManager.getLaunchIntentForPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification =
                NotificationCompat.Builder(this, "cipher_messages")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Cipher")
                    .setContentText("Test push delivered — the push path works")
                    .setAutoCancel(true)
                    .setContentIntent(openApp)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build()
            // Its own small id (2) — clear of the summary (3) and any conv id.
            NotificationManagerCompat.from(this).notify(2, notification)
            return
        }
        // Regular wakes are ignored while the app is in the foreground.
        if (AppVisibility.foreground) return
        val conv = data["conv"] ?: ""
        if (!test && conv.isNotEmpty()) {
            // The claim is saved before the drain runs. A drain that replaces the set can still
            // drop it.
            val set = loadOutstanding(this)
            set.add(conv)
            saveOutstanding(this, set)
        }
        KeyringInit.initialize(applicationContext)
        // Only a high-priority wake in the background tries the foreground
        // drain service; otherwise the drain runs inline.
        val protectedContext = !AppVisibility.foreground &&
            message.priority == RemoteMessage.PRIORITY_HIGH
        Log.i("CipherPush", "wakeup priority=${message.priority} protected=$protectedContext")
        if (protectedContext) {
            try {
                val intent = Intent(this, PushDrainService::class.java)
                if (conv.isNotEmpty()) {
                    // The conversation extra is set only when the push named one.
                    intent.putExtra("cipher.conversation_id", conv)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ContextCompat.startForegroundService(this, intent)
                } else {
                    startService(intent)
                }
                // The return happens only after a successful start. The drain then runs in
                // PushDrainService, not inline.
                return
            } catch (e: Exception) {
                // The system refused the foreground-service start; fall back
                // to the inline drain.
                Log.w("CipherPush", "drain fgs start refused reason=${e.javaClass.simpleName}")
            }
        }
        drainOutstanding(this, test)
    }

    override fun onNewToken(token: String) {
        registerToken(this, token)
    }

    companion object {
        /** Tray id of the conversation notification for an empty conversation id. */
        const val DEFAULT_ID = 1

        /** Saves a push token (new, or fetched at start) and hands it to HybridCore. */
        fun registerToken(context: Context, token: String) {
            // The token is written to disk before it is handed to HybridCore.
            saveToken(context, token)
            HybridCore.registerToken(token)
        }

        /** Runs the native drain under a partial wake lock (60 s timeout),
         *  then persists the outstanding set, posts the changed conversations
         *  and reconciles the tray. Skipped while in the foreground. */
        fun drainOutstanding(context: Context, test: Boolean = false) {
            if (AppVisibility.foreground) {
                Log.i("CipherPush", "drain skipped reason=foreground")
                return
            }
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            val wl = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cipher:push-drain")
            // Without reference counting, one release frees the lock however many times it was
            // acquired.
            wl?.setReferenceCounted(false)
            // A failed acquire is ignored, and the drain runs without the lock.
            if (wl != null) try { wl.acquire(60_000) } catch (_: Exception) {}
            // The finally block releases the lock even when the drain throws. That exception then
            // propagates, and the outstanding set is not rewritten.
            val drain = try {
                HybridCore.drain(context, test)
            } finally {
                // The timeout may already have released the lock.
                try { if (wl != null && wl.isHeld) wl.release() } catch (_: Exception) {}
            }
            // The outstanding set is replaced only when the drain says so or
            // planned something; retained conversations stay unless the tray
            // is cleared on read.
            val planned = if (drain.replaceAll || drain.plans.isNotEmpty()) {
                // linkedSetOf keeps the order of the plans, then adds retained conversations after
                // them. A conversation that appears in both is kept once.
                var next = drain.plans.mapTo(linkedSetOf()) { it.conversation }
                if (!drain.clearTrayOnRead) next.addAll(drain.retain)
                next
            } else {
                null
            }
            // When planned is null, nothing is saved, nothing is posted and the tray is left as it
            // is.
            planned?.let {
                saveOutstanding(context, it)
                drain.plans.forEach { post ->
                    if (post.changed) HybridNotifications.postMessageNotification(context, post)
                }
                syncNotifications(context, false)
            }
        }

        /** Reconciles the tray with the persisted outstanding set: when
         *  [filterByPolicy] is set, outstanding conversations are first
         *  filtered through [shouldHoldBack]; the set is saved and every visible
         *  conversation notification without an outstanding entry is
         *  cancelled. Finishes with [updateSummary]. */
        fun syncNotifications(context: Context, filterByPolicy: Boolean) {
            val nm = NotificationManagerCompat.from(context)
            var outstanding: Set<String> = loadOutstanding(context)
            if (filterByPolicy) {
                outstanding = outstanding.filter { !shouldHoldBack(context, it) }.toSet()
            }
            saveOutstanding(context, outstanding)
            // A tray entry stays only if its id equals idForConversation of an outstanding
            // conversation. Conversations whose hash codes are equal share one id.
            val outstandingIds = outstanding.map { idForConversation(it) }.toSet()
            try {
                val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
                // If reading the tray fails, nothing is cancelled, but the summary is still
                // updated.
                for (notification in mgr.activeNotifications) {
                    if (isConversationNotification(notification) &&
                        notification.id !in outstandingIds
                    ) {
                        nm.cancel(notification.id)
                    }
                }
            } catch (_: Exception) {
            }
            updateSummary(context)
        }

        /** Posts, refreshes or cancels the group summary (id 3) from the
         *  live count of conversation notifications. Nothing changes when
         *  the notification manager cannot be read. */
        fun updateSummary(context: Context) {
            val nm = NotificationManagerCompat.from(context)
            // -1 marks an unreadable tray and leads to SummaryAction.NONE.
            var count = -1
            var summaryPresent = false
            try {
                val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager
                val active = manager.activeNotifications
                summaryPresent = active.any { it.id == 3 }
                count = active.count { isConversationNotification(it) }
            } catch (_: Exception) {
            }
            // A single conversation without a summary needs none.
            var action = SummaryAction.NONE
            // Example: count 0 cancels the summary. Count 1 with no summary leaves it absent.
            // Count 1 with a summary present refreshes it to "1 conversation". Count 3 posts "3
            // conversations".
            if (count >= 0) {
                if (count == 0) {
                    action = SummaryAction.CANCEL
                } else if (count != 1 || summaryPresent) {
                    action = SummaryAction.POST
                }
            }
            when (action) {
                SummaryAction.CANCEL -> nm.cancel(3)
                SummaryAction.POST -> {
                    HybridNotifications.createChannels(context)
                    val summary = NotificationCompat.Builder(context, "cipher_messages")
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("Cipher")
                        .setContentText(
                            if (count == 1) "1 conversation"
                            else "$count conversations"
                        )
                        .setOnlyAlertOnce(true)
                        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                        .setGroup("cipher.messages")
                        .setGroupSummary(true)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .build()
                    nm.notify(3, summary)
                }
                SummaryAction.NONE -> {}
            }
        }

        /** Whether a tray entry is a conversation notification: neither a
         *  huddle-start notice nor one of the fixed ids 2–7. */
        fun isConversationNotification(notification: StatusBarNotification): Boolean {
            val extras = notification.notification?.extras
            if (extras != null && extras.getBoolean("cipher_huddle_start")) return false
            val id = notification.id
            // Ids 2 to 7 are excluded from cancellation and from the summary count. Id 1, used for
            // an empty conversation id, still counts.
            return id != 3 && id != 2 && id != 7 && id != 5 && id != 6 && id != 4
        }

        /** Tray id of a conversation's notification (1 for an empty id). */
        fun idForConversation(conv: String): Int = if (conv.isEmpty()) DEFAULT_ID else conv.hashCode()

        /** Decode the persisted outstanding set (JSON array of
         *  conversation_id). Treats a missing or corrupt file as empty. */
        fun loadOutstanding(context: Context): LinkedHashSet<String> = try {
            val arr = JSONArray(File(context.dataDir, "notif_outstanding.json").readText())
            // Empty entries are dropped, duplicates collapse, and file order is kept.
            buildSet {
                for (i in 0 until arr.length()) {
                    val id = arr.optString(i)
                    if (id.isNotEmpty()) add(id)
                }
            }.toCollection(LinkedHashSet())
        } catch (_: Exception) {
            LinkedHashSet()
        }

        /** Persist the outstanding set as a JSON array of conversation_id,
         *  replacing the previous one. Write failures are ignored. */
        fun saveOutstanding(context: Context, set: Set<String>) {
            try {
                val arr = JSONArray()
                // The set's iteration order becomes the array order, which loadOutstanding reads
                // back unchanged.
                for (id in set) arr.put(id)
                File(context.dataDir, "notif_outstanding.json").writeText(arr.toString())
            } catch (_: Exception) {
            }
        }

        /** Persist the FCM token to `fcm_token`, overwriting the previous one. */
        fun saveToken(context: Context, token: String) {
            try {
                File(context.dataDir, "fcm_token").writeText(token)
            } catch (_: Exception) {
            }
        }

        /** Evaluates the persisted notif_policy.json through PushPolicy,
         *  together with the quiet schedule; false when the file is absent
         *  or unreadable. */
        internal fun shouldHoldBack(context: Context, conv: String): Boolean {
            val policy = try {
                JSONObject(File(context.dataDir, "notif_policy.json").readText())
            } catch (_: Exception) {
                return false
            }
            // Without a schedule array, quiet time is false. A missing tz becomes an empty string,
            // which means the device zone.
            val quietSchedule = policy.optJSONArray("schedule")?.let { s ->
                isInQuietSchedule(s, policy.optString("tz"))
            } ?: false
            return PushPolicy.shouldHoldBack(policy, conv, System.currentTimeMillis(), quietSchedule, false)
        }

        /** Whether the current time falls into the 7-day quiet schedule.
         *  Day d covers [start,end), wrapping midnight when start > end, so a
         *  wrapping interval also covers the next morning. `tz` is an IANA
         *  zone; empty or unresolvable falls back to the device zone. Any
         *  wrong shape → false. */
        internal fun isInQuietSchedule(schedule: JSONArray, tz: String): Boolean {
            if (schedule.length() != 7) return false
            val zone = tz.takeIf { it.isNotEmpty() }?.let { name ->
                TimeZone.getTimeZone(name)
                    .takeIf { it.id == name } // getTimeZone falls back to GMT on junk
            }
            val cal = Calendar.getInstance(zone ?: TimeZone.getDefault())
            // Calendar: SUNDAY=1..SATURDAY=7; the schedule is indexed 0..6
            // from Sunday — index day-1 aligns.
            val day = cal.get(Calendar.DAY_OF_WEEK) - 1
            // Minutes since local midnight, 0..1439. Example: 06:30 gives 390.
            val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            // Covered: [start,end) within day d, or the previous day's
            // wrap interval still in effect this morning.
            fun covered(d: Int, wrapsOnly: Boolean): Boolean {
                val e = schedule.optJSONObject(d) ?: return false
                // A missing or false enabled flag leaves that day uncovered.
                if (!e.optBoolean("enabled")) return false
                val start = e.optInt("startMin")
                val end = e.optInt("endMin")
                // Equal start and end count as no quiet time, not a full day. A missing startMin
                // or endMin reads as 0.
                if (start == end) return false // empty interval
                return if (start < end) {
                    !wrapsOnly && now in start until end
                } else {
                    // wrap: tonight (start..) or, asked of the next day,
                    // that same interval's tail (..end)
                    if (wrapsOnly) now < end else now >= start
                }
            }
            // (day + 6) % 7 is the previous day, so Sunday (0) looks back to Saturday (6). Only
            // that day's wrapping interval can still be running this morning. Example: Monday
            // 22:00–07:00 (startMin 1320, endMin 420) covers Tuesday 06:30 (now 390 < 420) and
            // Monday 23:00 (1380 >= 1320).
            return covered(day, false) || covered((day + 6) % 7, true)
        }

        /** Drops a read conversation's outstanding claim and cancels its
         *  notification, then reconciles the tray. */
        fun dismissConversation(context: Context, conv: String) {
            val outstanding = loadOutstanding(context)
            // The set is rewritten only when the conversation was present. The tray entry is
            // cancelled in either case.
            if (outstanding.remove(conv)) saveOutstanding(context, outstanding)
            NotificationManagerCompat.from(context).cancel(idForConversation(conv))
            // Policy filtering is on here, so the reconcile can also drop other outstanding
            // conversations.
            syncNotifications(context, true)
        }
    }
}
