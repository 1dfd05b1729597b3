/*
 * Creates self-managed Telecom connections for incoming and outgoing Huddle calls. Each of the
 * three callbacks reads the conversation id and display name from the request extras under the
 * HUDDLE_CONV and HUDDLE_NAME keys, using "" for a missing id and "Huddle" for a missing or empty
 * name. Every created connection is stored in the static activeConnection, which
 * HuddleConnection.endCall clears only while the ending connection is still the stored one. When
 * Telecom fails to create an incoming connection, the service shows the incoming-call notification
 * through HuddleCallService instead, provided a conversation id was passed.
 */
package com.altetro.cipher;

import android.os.BaseBundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * [ConnectionService] backing Huddle calls.
 */
public final class HuddleConnectionService extends ConnectionService {

    /**
     * Holds one connection at a time, so a newer call overwrites an older one; volatile makes
     * writes from Telecom callbacks visible to other threads.
     */
    public static volatile HuddleConnection activeConnection = null;

    public static final class Companion {
    }

    @Override
    public final Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        // A null request or null extras leaves convId as "" and name as "Huddle", and the
        // connection is still created with an empty conversation id.
        final BaseBundle extras = request != null ? request.getExtras() : null;
        String convId = "";
        if (extras != null) {
            String s = extras.getString("com.altetro.cipher.HUDDLE_CONV");
            if (s != null) convId = s;
        }
        String name = "";
        if (extras != null) {
            String s = extras.getString("com.altetro.cipher.HUDDLE_NAME");
            if (s != null) name = s;
        }
        // Generic fallback when no display name was passed.
        if (name.length() == 0) name = "Huddle";

        final HuddleConnection conn = new HuddleConnection(convId);
        conn.setAddress(request != null ? request.getAddress() : null, TelecomManager.PRESENTATION_ALLOWED);
        conn.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
        // Self-managed means the app supplies its own call UI; the mute capability lets Telecom
        // deliver onMuteStateChanged, which HuddleConnection reports as "mute" or "unmute".
        conn.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        conn.setConnectionCapabilities(
                Connection.CAPABILITY_MUTE | Connection.CAPABILITY_SUPPORT_HOLD);
        conn.setAudioModeIsVoip(true);
        // For a self-managed call, the ringing state is what leads Telecom to call
        // onShowIncomingCallUi, which posts the notification.
        conn.setRinging();

        // The connection is stored before it is returned so that endCall's identity check can
        // match it.
        activeConnection = conn;
        return conn;
    }

    @Override
    public final void onCreateIncomingConnectionFailed(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        // The same extras parsing as in the create paths, but no connection is built or stored, so
        // activeConnection keeps its previous value.
        final BaseBundle extras = request != null ? request.getExtras() : null;
        String convId = "";
        if (extras != null) {
            String s = extras.getString("com.altetro.cipher.HUDDLE_CONV");
            if (s != null) convId = s;
        }
        String name = "";
        if (extras != null) {
            String s = extras.getString("com.altetro.cipher.HUDDLE_NAME");
            if (s != null) name = s;
        }
        if (name.length() == 0) name = "Huddle";
        // Telecom refused the call: fall back to the incoming-call notification.
        if (convId.length() > 0)
            HuddleCallService.Companion.showIncomingNotification(this, convId, name);
    }

    @Override
    public final Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        final BaseBundle extras = request != null ? request.getExtras() : null;
        String convId = "";
        if (extras != null) {
            String s = extras.getString("com.altetro.cipher.HUDDLE_CONV");
            if (s != null) convId = s;
        }
        String name = "";
        if (extras != null) {
            String s = extras.getString("com.altetro.cipher.HUDDLE_NAME");
            if (s != null) name = s;
        }
        if (name.length() == 0) name = "Huddle";

        final HuddleConnection conn = new HuddleConnection(convId);
        conn.setAddress(request != null ? request.getAddress() : null, TelecomManager.PRESENTATION_ALLOWED);
        conn.setCallerDisplayName(name, TelecomManager.PRESENTATION_ALLOWED);
        conn.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        conn.setConnectionCapabilities(
                Connection.CAPABILITY_MUTE | Connection.CAPABILITY_SUPPORT_HOLD);
        conn.setAudioModeIsVoip(true);
        // The outgoing call passes through dialing and is marked active at once, so Telecom treats
        // it as connected as soon as it is created.
        conn.setDialing();
        conn.setActive();

        activeConnection = conn;
        return conn;
    }
}
