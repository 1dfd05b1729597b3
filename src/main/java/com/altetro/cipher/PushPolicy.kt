package com.altetro.cipher

import org.json.JSONObject

/** The notification policy's rule; every caller treats true as "hold this notification back". */
object PushPolicy {
    /**
     * Holds back in quiet time (unless [bypassQuiet]), when the policy turns notifications off
     * (`enabled` false), and while [conv] is muted: `muted` maps conversation ids to the time the
     * mute ends (ms), 0 muting for good.
     */
    fun shouldHoldBack(policy: JSONObject, conv: String, nowMs: Long, inQuiet: Boolean, bypassQuiet: Boolean): Boolean {
        if (inQuiet && !bypassQuiet) return true
        if (!policy.optBoolean("enabled", true)) return true
        val muted = policy.optJSONObject("muted") ?: return false
        if (!muted.has(conv)) return false
        val until = muted.optLong(conv)
        return until == 0L || nowMs < until
    }
}
