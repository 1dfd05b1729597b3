package com.altetro.cipher

/** One message notification to post for a conversation (from a drain or the web tier). */
data class PlannedNotify(
    val conversation: String,
    val title: String,
    val body: String,
    val atMs: Long,
    val silent: Boolean,
    val changed: Boolean,
    val sender: String,
)
