package com.altetro.cipher

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Stand-in for the app's native core (not in this repository) and the message server behind it.
 * The server's waiting messages are `inbox.json` in the data dir: a JSON array of
 * `{conv, sender, title?, body, atMs, silent?}`. Conversations queued for the web layer are kept in
 * `open_queue.json`, a JSON array of conversation ids.
 */
object HybridCore {
    /** The push token the core would send on to the server. */
    @Volatile
    var token: String? = null
        private set

    fun registerToken(token: String) {
        this.token = token
    }

    /** Queues a conversation for the web layer to open. */
    @Synchronized
    fun queueOpenFromIntent(ctx: Context, conversationId: String) {
        val file = File(ctx.dataDir, "open_queue.json")
        val queue = try { JSONArray(file.readText()) } catch (_: Exception) { JSONArray() }
        file.writeText(queue.put(conversationId).toString())
    }

    /**
     * Plans one notification per conversation from its newest waiting message, none for a
     * conversation the notification policy holds back; delivered messages leave the inbox (a test
     * drain leaves it as it is). Retained are the outstanding conversations without a message now.
     */
    @Synchronized
    fun drain(ctx: Context, test: Boolean): DrainPlans {
        val clearTrayOnRead = try {
            JSONObject(File(ctx.dataDir, "notif_policy.json").readText()).optBoolean("clearTrayOnRead", true)
        } catch (_: Exception) {
            true
        }
        val inbox = File(ctx.dataDir, "inbox.json")
        val newest = LinkedHashMap<String, JSONObject>()
        try {
            val messages = if (inbox.exists()) JSONArray(inbox.readText()) else JSONArray()
            for (i in 0 until messages.length()) {
                val message = messages.getJSONObject(i)
                val conv = message.getString("conv")
                val seen = newest[conv]
                if (seen == null || message.optLong("atMs") >= seen.optLong("atMs")) newest[conv] = message
            }
        } catch (e: Exception) {
            return DrainPlans(false, emptyList(), false, "inbox unreadable: ${e.message}", clearTrayOnRead, ArrayList(), 0)
        }
        val plans = newest.filterKeys { !PushService.shouldHoldBack(ctx, it) }.map { (conv, m) ->
            val sender = m.optString("sender")
            PlannedNotify(conv, m.optString("title", sender), m.optString("body"), m.optLong("atMs"),
                m.optBoolean("silent"), true, sender)
        }
        if (!test && newest.isNotEmpty()) inbox.delete()
        val retain = PushService.loadOutstanding(ctx).filterTo(ArrayList()) { it !in newest }
        return DrainPlans(false, plans, true, null, clearTrayOnRead, retain, 0)
    }
}
