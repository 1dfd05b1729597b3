package com.altetro.cipher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import huddle.CallState

/** Keeps the huddle call's state and turns pushes and call actions into it. */
class HuddleCallController {

    /** The one huddle call the app knows of; read from any thread. */
    class State {
        @Volatile @JvmField var value: CallState = CallState.Idle
        @Volatile @JvmField var conversationId: String? = null
        @Volatile @JvmField var peerName: String? = null
        @Volatile @JvmField var muted: Boolean = false
    }

    companion object {
        const val EXTRA_CONV = "com.altetro.cipher.HUDDLE_CONV"
        const val EXTRA_NAME = "com.altetro.cipher.HUDDLE_NAME"
        /** A call still ringing after this long is declined (ActionRunnable kind 0). */
        const val RING_TIMEOUT_MS = 45_000L

        @JvmField val callState = State()

        /** The application context of the last incoming call; null before the first one. */
        @Volatile var appContext: Context? = null

        /** Rings for [conv]: through Telecom, or the incoming-call notification if it refuses. */
        fun showIncomingCall(ctx: Context, conv: String, name: String, title: String) {
            appContext = ctx.applicationContext
            callState.conversationId = conv
            callState.peerName = name
            callState.value = CallState.Ringing
            val handle = PhoneAccountHandle(ComponentName(ctx, HuddleConnectionService::class.java), "huddle")
            val extras = Bundle()
            extras.putString(EXTRA_CONV, conv)
            extras.putString(EXTRA_NAME, title)
            try {
                val telecom = ctx.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                telecom.registerPhoneAccount(PhoneAccount.builder(handle, "Huddle")
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build())
                telecom.addNewIncomingCall(handle, extras)
            } catch (e: Exception) {
                HuddleCallService.showIncomingNotification(ctx, conv, name)
            }
            Handler(Looper.getMainLooper()).postDelayed(ActionRunnable(0, conv), RING_TIMEOUT_MS)
        }

        /** Ends the ringing call for [conv] without reporting it, and drops its notification. */
        fun cancelCall(ctx: Context, conv: String) {
            val conn = HuddleConnectionService.activeConnection
            if (conn != null && conn.conversationId == conv) {
                HuddleConnectionService.activeConnection = null
                try {
                    conn.setDisconnected(DisconnectCause(DisconnectCause.MISSED))
                    conn.destroy()
                } catch (e: Exception) {
                }
            }
            HuddleCallService.cancelNotification(ctx)
        }

        /** Records a call action: answer, decline, end, mute or unmute. */
        fun dispatchAction(action: String, conv: String) {
            when (action) {
                "answer" -> {
                    callState.conversationId = conv
                    callState.value = CallState.Active
                    val c = appContext ?: return
                    c.startActivity(Intent(c, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("cipher.conversation_id", conv))
                }
                "decline", "end" -> {
                    callState.value = CallState.Idle
                    callState.conversationId = null
                    callState.peerName = null
                    callState.muted = false
                }
                "mute" -> callState.muted = true
                "unmute" -> callState.muted = false
            }
        }
    }
}
