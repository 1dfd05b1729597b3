package com.altetro.cipher

import android.content.Context
import java.io.File
import java.security.SecureRandom

/**
 * Stand-in for the native core's keyring set-up: makes the app's keyring key once, in
 * `files/keyring.key`; later calls find it and do nothing.
 */
class KeyringInit {
    companion object {
        @Synchronized
        fun initialize(ctx: Context) {
            val key = File(ctx.filesDir, "keyring.key")
            if (key.exists()) return
            key.writeBytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
        }
    }
}
