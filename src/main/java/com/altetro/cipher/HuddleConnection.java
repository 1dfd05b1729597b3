package com.altetro.cipher;

import android.content.Context;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

/**
 * Telecom [Connection] for a Huddle call.
 *
 * Lifecycle reported to [HuddleCallController] via dispatchAction:
 *   • [onShowIncomingCallUi] — shows the incoming-call notification.
 *   • [onAnswer]           — "answer".
 *   • [onMuteStateChanged] — "mute" / "unmute".
 *   • [onDisconnect]       — "end".
 *   • [onReject]           — "decline" for a rejected incoming call.
 *   • [onAbort]            — "decline" for an aborted call.
 */
public final class HuddleConnection extends Connection {

    public final String conversationId;

    /**
     * The [HuddleConnection] constructor.
     *
     * @param conversationId The ID of the Huddle conversation.
     */
    public HuddleConnection(final String conversationId) {
        this.conversationId = conversationId;
    }

    /**
     * Disconnects this connection, clears it as the active one and reports the action.
     *
     * @param reason    The [DisconnectCause] code.
     * @param action    The action reported to the controller.
     */
    public final void endCall(final int reason, String action) {
        // Failures from Telecom are swallowed so the clearing, notification cancel and dispatch
        // below always run.
        try {
            this.setDisconnected(new DisconnectCause(reason));
            this.destroy();
        } catch (final Exception ignored) {
        }
        // Cleared only if this is still the active connection, so a newer connection is never
        // reset.
        if (HuddleConnectionService.activeConnection == this) {
            HuddleConnectionService.activeConnection = null;
        }
        HuddleCallService.Companion.cancelNotification(HuddleCallController.Companion.getAppContext());
        HuddleCallController.Companion.dispatchAction(action, this.conversationId);
    }

    @Override
    public final void onAbort() {
        // An aborted call is reported to the controller as "decline", the same as a rejection.
        endCall(DisconnectCause.CANCELED, "decline");
    }

    @Override
    public final void onAnswer(final int videoState) {
        // videoState is ignored; every answer takes the same path.
        onAnswer();
    }

    @Override
    public final void onAnswer() {
        // Answering keeps this as activeConnection; only endCall clears it.
        setActive();
        HuddleCallService.Companion.cancelNotification(HuddleCallController.Companion.getAppContext());
        HuddleCallController.Companion.dispatchAction("answer", this.conversationId);
    }

    @Override
    public final void onDisconnect() {
        endCall(DisconnectCause.LOCAL, "end");
    }

    @Override
    public final void onMuteStateChanged(final boolean isMuted) {
        HuddleCallController.Companion.dispatchAction(isMuted ? "mute" : "unmute", this.conversationId);
    }

    @Override
    public final void onReject() {
        endCall(DisconnectCause.REJECTED, "decline");
    }

    @Override
    public final void onReject(final String replyMessage) {
        // The reply message is dropped and the call is declined as a plain rejection.
        onReject();
    }

    @Override
    public final void onShowIncomingCallUi() {
        final Context c = HuddleCallController.Companion.getAppContext();
        // Without an app context no notification is shown.
        if (c == null) return;
        final String peerName = HuddleCallController.callState.peerName;
        final String name = peerName != null ? peerName : "Huddle";
        HuddleCallService.Companion.showIncomingNotification(c, this.conversationId, name);
    }
}
