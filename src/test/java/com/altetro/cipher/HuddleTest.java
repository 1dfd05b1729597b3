package com.altetro.cipher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import huddle.CallState;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HuddleTest {
  private Application app;
  private ShadowTelecomManager telecom;

  @Before
  public void reset() {
    app = RuntimeEnvironment.getApplication();
    telecom = shadowOf(app.getSystemService(TelecomManager.class));
    HuddleCallController.callState.value = CallState.Idle;
    HuddleCallController.callState.conversationId = null;
    HuddleCallController.callState.peerName = null;
    HuddleCallController.callState.muted = false;
    HuddleCallController.Companion.setAppContext(null);
    HuddleConnectionService.activeConnection = null;
  }

  private Notification callNotification() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(5);
  }

  /** A huddle push in the background as PushService makes it; Telecom lets the call in. */
  private HuddleConnection ring(String conv) {
    HuddleCallController.Companion.showIncomingCall(app, conv, "Ann", "Ann");
    return (HuddleConnection) telecom.allowIncomingCall(telecom.getLastIncomingCall());
  }

  @Test
  public void incomingCallRingsThroughTelecomAndShowsTheNotification() {
    HuddleConnection conn = ring("c1");
    assertEquals(CallState.Ringing, HuddleCallController.callState.value);
    assertEquals("c1", HuddleCallController.callState.conversationId);
    PhoneAccountHandle handle = telecom.getLastIncomingCall().phoneAccount;
    assertEquals(HuddleConnectionService.class.getName(), handle.getComponentName().getClassName());
    assertTrue(telecom.getSelfManagedPhoneAccounts().contains(handle));
    assertEquals("Ann", conn.getCallerDisplayName());
    assertEquals("c1", conn.conversationId);
    assertEquals(Connection.STATE_RINGING, conn.getState());
    assertEquals(Connection.PROPERTY_SELF_MANAGED, conn.getConnectionProperties());
    assertSame(conn, HuddleConnectionService.activeConnection);

    conn.onShowIncomingCallUi();
    Notification n = callNotification();
    assertEquals(Notification.CATEGORY_CALL, n.category);
    assertNotNull(n.fullScreenIntent);
    assertEquals(2, n.actions.length);
  }

  @Test
  public void telecomRefusingFallsBackToTheNotificationWhoseDeclineEndsTheCall() {
    telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.DENY_ALL);
    HuddleCallController.Companion.showIncomingCall(app, "c1", "Ann", "Ann");
    Notification n = callNotification();
    assertNotNull(n);
    assertNull(HuddleConnectionService.activeConnection);

    Intent decline = shadowOf(n.actions[1].actionIntent).getSavedIntent();
    Robolectric.buildService(HuddleCallService.class, decline).create().startCommand(0, 1);
    assertEquals(CallState.Idle, HuddleCallController.callState.value);
    assertNull(callNotification());
  }

  @Test
  public void requestWithoutExtrasRingsAsHuddleWithNoConversation() {
    HuddleConnectionService service =
        Robolectric.buildService(HuddleConnectionService.class).create().get();
    PhoneAccountHandle handle =
        new PhoneAccountHandle(new ComponentName(app, HuddleConnectionService.class), "huddle");
    Connection conn = service.onCreateIncomingConnection(handle, new ConnectionRequest(handle, null, null));
    assertEquals("Huddle", conn.getCallerDisplayName());
    assertEquals("", ((HuddleConnection) conn).conversationId);
  }

  @Test
  public void answerMakesTheCallActiveAndOpensTheConversation() {
    HuddleConnection conn = ring("c1");
    conn.onShowIncomingCallUi();
    conn.onAnswer();
    assertEquals(CallState.Active, HuddleCallController.callState.value);
    assertEquals(Connection.STATE_ACTIVE, conn.getState());
    assertNull(callNotification());
    Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertEquals("c1", open.getStringExtra("cipher.conversation_id"));
  }

  @Test
  public void rejectAbortAndDisconnectEndTheCallAndClearTheConnection() {
    HuddleConnection rejected = ring("c1");
    rejected.onReject();
    assertEnded(rejected, DisconnectCause.REJECTED);

    HuddleConnection aborted = ring("c2");
    aborted.onAbort();
    assertEnded(aborted, DisconnectCause.CANCELED);

    HuddleConnection hungUp = ring("c3");
    hungUp.onAnswer();
    hungUp.onDisconnect();
    assertEnded(hungUp, DisconnectCause.LOCAL);
  }

  private void assertEnded(HuddleConnection conn, int cause) {
    assertEquals(CallState.Idle, HuddleCallController.callState.value);
    assertNull(HuddleCallController.callState.conversationId);
    assertNull(HuddleConnectionService.activeConnection);
    assertEquals(cause, conn.getDisconnectCause().getCode());
  }

  @Test
  public void muteIsRecorded() {
    HuddleConnection conn = ring("c1");
    conn.onAnswer();
    conn.onMuteStateChanged(true);
    assertTrue(HuddleCallController.callState.muted);
    conn.onMuteStateChanged(false);
    assertFalse(HuddleCallController.callState.muted);
  }

  @Test
  public void ringTimeoutDeclinesOnlyACallStillRinging() {
    HuddleConnection missed = ring("c1");
    missed.onShowIncomingCallUi();
    ShadowLooper.idleMainLooper(HuddleCallController.RING_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    assertEquals(CallState.Idle, HuddleCallController.callState.value);
    assertEquals(DisconnectCause.MISSED, missed.getDisconnectCause().getCode());
    assertNull(HuddleConnectionService.activeConnection);
    assertNull(callNotification());

    HuddleConnection answered = ring("c2");
    answered.onAnswer();
    ShadowLooper.idleMainLooper(HuddleCallController.RING_TIMEOUT_MS, TimeUnit.MILLISECONDS);
    assertEquals(CallState.Active, HuddleCallController.callState.value);
    assertEquals(Connection.STATE_ACTIVE, answered.getState());
  }

  @Test
  public void notificationAnswerReachesTheConnection() {
    HuddleConnection conn = ring("c1");
    conn.onShowIncomingCallUi();
    Intent answer = shadowOf(callNotification().actions[0].actionIntent).getSavedIntent();
    Robolectric.buildService(HuddleCallService.class, answer).create().startCommand(0, 1);
    assertEquals(Connection.STATE_ACTIVE, conn.getState());
    assertEquals(CallState.Active, HuddleCallController.callState.value);
    assertNull(callNotification());
  }
}
