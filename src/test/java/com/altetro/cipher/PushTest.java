/*
 * Robolectric tests for PushService and its helpers, which drive each case through JSON files in
 * the app data dir (notif_policy.json, inbox.json, notif_outstanding.json) or FCM data messages,
 * then check the notification tray, the saved outstanding list and the huddle call state. Each
 * test starts from the static state that reset puts back: background visibility, the default time
 * zone and an idle call. Notification ids follow fixed roles in the assertions: one per
 * conversation from idForConversation, 2 for the test wakeup, 3 for the summary and 4 for the
 * drain service's foreground notice.
 */
package com.altetro.cipher;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import com.google.firebase.messaging.RemoteMessage;
import huddle.CallState;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PushTest {
  private static final PushService.Companion P = PushService.Companion;
  private static final String TITLE = Notification.EXTRA_TITLE, TEXT = Notification.EXTRA_TEXT;
  private Application app;
  private NotificationManager nm;

  @Before
  public void reset() {
    app = RuntimeEnvironment.getApplication();
    nm = app.getSystemService(NotificationManager.class);
    // The visibility flag, the default zone and the call state are static and survive between
    // tests, so each test has to start from the same values.
    AppVisibility.foreground = false;
    TimeZone.setDefault(null);
    HuddleCallController.callState.value = CallState.Idle;
  }

  /**
   * Takes alternating key and value strings, so push("cipher", "dismiss", "conv", "a") builds a
   * data message with two entries and delivers it to a freshly created service.
   */
  private void push(String... kv) {
    RemoteMessage.Builder b = new RemoteMessage.Builder("x@fcm");
    for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
    Robolectric.buildService(PushService.class).create().get().onMessageReceived(b.build());
  }

  private void put(String file, Object json) throws Exception {
    Files.write(new File(app.getDataDir(), file).toPath(), json.toString().getBytes());
  }

  /**
   * Builds a JSON object from alternating keys and values; an odd count throws an index error on
   * the last key.
   */
  private static JSONObject o(Object... kv) throws Exception {
    JSONObject j = new JSONObject();
    for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
    return j;
  }

  private static JSONObject msg(String c, String s, String b, long at) throws Exception {
    return o("conv", c, "sender", s, "body", b, "atMs", at);
  }

  /**
   * A LinkedHashSet keeps insertion order, which the order-sensitive outstanding assertions depend
   * on.
   */
  private static Set<String> set(String... c) { return new LinkedHashSet<>(asList(c)); }

  private static int id(String conv) { return P.idForConversation(conv); }

  private List<String> out() { return new ArrayList<>(P.loadOutstanding(app)); }

  private Set<Integer> tray() {
    Set<Integer> s = new HashSet<>();
    for (StatusBarNotification n : nm.getActiveNotifications()) s.add(n.getId());
    return s;
  }

  /**
   * Mixes conversation ids, which are mapped through id, with raw notification numbers such as 3
   * for the summary.
   */
  private static Set<Integer> ids(Object... cs) {
    Set<Integer> s = new HashSet<>();
    for (Object c : cs) s.add(c instanceof String ? id((String) c) : (Integer) c);
    return s;
  }

  /**
   * String.valueOf turns a missing extra into the text "null", so a wrong assertion fails with a
   * readable message.
   */
  private String text(int id, String key) {
    return String.valueOf(shadowOf(nm).getNotification(id).extras.getCharSequence(key));
  }

  private void note(String conv) {
    HybridNotifications.postMessageNotification(app, new PlannedNotify(conv, "t", "b", 1L, false, true, "s"));
  }

  /**
   * A negative day turns on every day of the week; the days that are off get a 0 to 0 window.
   */
  private static JSONArray week(int day, int start, int end) throws Exception {
    JSONArray a = new JSONArray();
    for (int d = 0; d < 7; d++) {
      boolean on = day < 0 || d == day;
      a.put(o("enabled", on, "startMin", on ? start : 0, "endMin", on ? end : 0));
    }
    return a;
  }

  private static boolean quiet(JSONArray s, String tz) { return P.isInQuietSchedule$app_universalRelease(s, tz); }

  @Test
  public void dismissPushDropsClaimCancelsAndReconciles() throws Exception {
    // The stale conversation has a notification but is not in the outstanding set, and the muted
    // one is in the set.
    for (String c : asList("a", "b", "m", "stale")) note(c);
    P.saveOutstanding(app, set("a", "b", "m"));
    put("notif_policy.json", o("muted", o("m", 0)));
    push("cipher", "dismiss", "conv", "a");
    // Dismissing a drops its claim and also drops muted m, and the tray is reconciled to the
    // outstanding set, so stale goes too.
    assertEquals(asList("b"), out());
    assertEquals(ids("b"), tray());
    note("stale");
    // A dismiss without a conversation leaves both the claim list and the reposted stale notice
    // alone.
    push("cipher", "dismiss");
    assertEquals(asList("b"), out());
    assertEquals(ids("b", "stale"), tray());
  }

  @Test
  public void huddlePushNoticeInForegroundCallInBackground() throws Exception {
    put("notif_policy.json", o("muted", o("q", 0)));
    AppVisibility.foreground = true;
    push("cipher", "huddle", "conv", "q", "from", "Ann");
    // In the foreground a muted conversation gets no huddle notice at all.
    assertTrue(tray().isEmpty());
    push("cipher", "huddle", "conv", "h", "from", "Ann");
    assertEquals(1, nm.getActiveNotifications().length);
    assertTrue(nm.getActiveNotifications()[0].getNotification().extras.getBoolean("cipher_huddle_start"));
    assertEquals(CallState.Idle, HuddleCallController.callState.value);
    AppVisibility.foreground = false;
    push("cipher", "huddle", "conv", "h", "from", "Ann");
    // Only in the background does a huddle push start ringing, and the call state records the
    // conversation.
    assertEquals(CallState.Ringing, HuddleCallController.callState.value);
    assertEquals("h", HuddleCallController.callState.conversationId);
  }

  @Test
  public void testWakeupPostsId2UnlessQuietOrDenied() throws Exception {
    String perm = Manifest.permission.POST_NOTIFICATIONS;
    shadowOf(app).grantPermissions(perm);
    push("cipher", "wakeup", "test", "1");
    assertEquals("Cipher", text(2, TITLE));
    nm.cancelAll();
    // Every day quiet from minute 0 to 1440 covers the whole week, so the test wakeup is held
    // back.
    put("notif_policy.json", o("schedule", week(-1, 0, 1440), "tz", "UTC"));
    push("cipher", "wakeup", "test", "1");
    assertTrue(tray().isEmpty());
    // The empty policy clears the quiet schedule, so only the denied permission can explain the
    // empty tray that follows.
    put("notif_policy.json", o());
    shadowOf(app).denyPermissions(perm);
    push("cipher", "wakeup", "test", "1");
    assertTrue(tray().isEmpty());
  }

  @Test
  public void wakeupDrainsInlineOrThroughDrainService() throws Exception {
    put("inbox.json", new JSONArray().put(msg("a", "Ann", "hi", 1000)));
    push("cipher", "wakeup", "conv", "a");
    assertEquals("Ann", text(id("a"), TITLE));
    assertEquals("hi", text(id("a"), TEXT));
    assertEquals(asList("a"), out());
    assertEquals(ids("a"), tray());
    put("inbox.json", new JSONArray().put(msg("b", "Bo", "yo", 2000)).put(msg("c", "Cy", "hey", 3000)));
    // A high-priority wakeup hands the drain to PushDrainService, but the conversation is already
    // recorded as outstanding.
    push("cipher", "wakeup", "conv", "b", "google.priority", "high");
    var started = shadowOf(app).getNextStartedService();
    assertEquals(PushDrainService.class.getName(), started.getComponent().getClassName());
    assertEquals("b", started.getStringExtra("cipher.conversation_id"));
    assertEquals(ids("a"), tray());
    assertEquals(asList("a", "b"), out());

    PushDrainService svc = Robolectric.buildService(PushDrainService.class, started).create().startCommand(0, 1).get();
    // Waiting on a no-op task submitted to the drain executor lets the drain submitted earlier
    // finish before the checks.
    PushDrainService.executor.submit(() -> {}).get();
    ShadowLooper.idleMainLooper();
    assertEquals(4, shadowOf(svc).getLastForegroundNotificationId());
    assertTrue(shadowOf(svc).isStoppedBySelf());
    assertEquals("yo", text(id("b"), TEXT));
    // a is gone because clearTrayOnRead defaults to true, leaving b and c and a summary counting
    // 2.
    assertEquals("2 conversations", text(3, TEXT));
    assertEquals(ids("b", "c", 3, 4), tray());
    assertEquals(asList("b", "c"), out());

    nm.cancelAll();
    put("notif_policy.json", o("muted", o("kit", 0)));
    put("inbox.json", new JSONArray().put(msg("kit", "Kit", "k", 4000)).put(msg("lee", "Lee", "l", 5000)));
    push("cipher", "wakeup", "conv", "kit");
    // Muted kit is filtered out of the plans while lee is posted, and a real drain deletes the
    // inbox file.
    assertEquals(ids("lee"), tray());
    assertEquals(asList("lee"), out());
    assertFalse(new File(app.getDataDir(), "inbox.json").exists());
  }

  @Test
  public void newTokenIsSavedAndHandedToCore() throws Exception {
    String token = "tok-" + System.nanoTime();
    Robolectric.buildService(PushService.class).create().get().onNewToken(token);
    assertEquals(token, new String(Files.readAllBytes(new File(app.getDataDir(), "fcm_token").toPath())));
    assertEquals(token, HybridCore.INSTANCE.getToken());
  }

  @Test
  public void webTrayPostAndDismiss() {
    // The third post, with an empty conversation, adds nothing to the tray or to the outstanding
    // list.
    WebTray.post(app, "w", "Wes", "hello", false);
    WebTray.post(app, "x", "Xi", "there", true);
    WebTray.post(app, "", "No", "one", false);
    assertEquals("Wes", text(id("w"), TITLE));
    assertEquals("hello", text(id("w"), TEXT));
    assertEquals(ids("w", "x"), tray());
    assertEquals(asList("w", "x"), out());
    P.saveOutstanding(app, set("w"));
    WebTray.dismiss(app, "");
    assertEquals(ids("w", "x"), tray());
    // Dismissing w also clears x, because x had been dropped from the outstanding set before.
    WebTray.dismiss(app, "w");
    assertEquals(Set.of(), tray());
    assertEquals(List.of(), out());
  }

  @Test
  public void policyHoldsBackQuietMutedDisabled() throws Exception {
    PushPolicy pp = PushPolicy.INSTANCE;
    long now = 1_000_000L;
    // The two trailing flags change the result on their own: with an empty policy, the first alone
    // holds back and adding the second lets it through.
    assertTrue(pp.shouldHoldBack(o(), "c", now, true, false));
    assertFalse(pp.shouldHoldBack(o(), "c", now, true, true));
    assertTrue(pp.shouldHoldBack(o("enabled", false), "c", now, false, false));
    JSONObject muted = o("muted", o("c", now + 1, "f", 0));
    // A mute value is an end time in ms: c muted until now + 1 is held at now but not at now + 1,
    // while a value of 0 holds f even at Long.MAX_VALUE.
    assertTrue(pp.shouldHoldBack(muted, "c", now, false, false));
    assertFalse(pp.shouldHoldBack(muted, "c", now + 1, false, false));
    assertTrue(pp.shouldHoldBack(muted, "f", Long.MAX_VALUE, false, false));
    assertFalse(pp.shouldHoldBack(muted, "other", now, false, false));
    assertFalse(P.shouldHoldBack$app_universalRelease(app, "f"));
    put("notif_policy.json", muted);
    assertTrue(P.shouldHoldBack$app_universalRelease(app, "f"));
    assertFalse(P.shouldHoldBack$app_universalRelease(app, "other"));
  }

  @Test
  public void quietScheduleSameDayWrapTzAndShapes() throws Exception {
    // Picks an Etc zone about noon local time, keeping m between 720 and 779 so every window below
    // stays inside the day; at 09 UTC off is 3 and tz is Etc/GMT-3, whose reversed sign means
    // UTC+3, so local time is 12:xx.
    int off = 12 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
    String tz = off == 0 ? "Etc/GMT" : "Etc/GMT" + (off > 0 ? "-" + off : "+" + (-off));
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tz));
    int d = cal.get(Calendar.DAY_OF_WEEK) - 1, m = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
    int prev = (d + 6) % 7;
    assertTrue(quiet(week(d, m - 30, m + 30), tz));
    assertFalse(quiet(week(d, m + 30, m + 90), tz));
    assertFalse(quiet(week((d + 1) % 7, m - 30, m + 30), tz));
    // An equal start and end is an empty window.
    assertFalse(quiet(week(d, m, m), tz));
    // A start after the end wraps past midnight, so m - 30 to 60 covers m until the end of today.
    assertTrue(quiet(week(d, m - 30, 60), tz));
    // Yesterday's 23:00 window wrapping to m + 30 reaches into today; ending at m - 30 or not
    // wrapping at all does not.
    assertTrue(quiet(week(prev, 1380, m + 30), tz));
    assertFalse(quiet(week(prev, 1380, m - 30), tz));
    assertFalse(quiet(week(prev, 0, m + 30), tz));
    // Sets the default zone about twelve hours off tz, so a check with an empty zone, which uses
    // the default, misses the window while an explicit tz still hits it.
    TimeZone.setDefault(TimeZone.getTimeZone(off > 0 ? "Etc/GMT+" + (12 - off) : "Etc/GMT-" + (12 + off)));
    assertFalse(quiet(week(d, m - 30, m + 30), ""));
    assertTrue(quiet(week(d, m - 30, m + 30), tz));
    TimeZone.setDefault(TimeZone.getTimeZone(tz));
    // With the default now equal to tz, an unrecognised zone id is expected to give the same
    // answer as tz.
    assertTrue(quiet(week(d, m - 30, m + 30), "Mars/Base"));
    JSONArray six = week(-1, 0, 1440);
    six.remove(6);
    // Six days, eight entries, non-object entries or a today entry without an enabled flag all
    // count as not quiet.
    assertFalse(quiet(six, tz));
    assertFalse(quiet(week(-1, 0, 1440).put(o()), tz));
    assertFalse(quiet(new JSONArray(asList("a", "b", "c", "d", "e", "f", "g")), tz));
    JSONArray noFlag = week(-1, 0, 1440);
    noFlag.getJSONObject(d).remove("enabled");
    assertFalse(quiet(noFlag, tz));
  }

  @Test
  public void summaryFollowsConversationCount() {
    for (String c : asList("a", "b", "c")) note(c);
    P.updateSummary(app);
    assertEquals("3 conversations", text(3, TEXT));
    nm.cancel(id("a"));
    nm.cancel(id("b"));
    P.updateSummary(app);
    // The summary text uses the singular form for a single conversation.
    assertEquals("1 conversation", text(3, TEXT));
    nm.cancel(id("c"));
    P.updateSummary(app);
    // With no conversations left, the summary is removed as well.
    assertEquals(Set.of(), tray());
    note("d");
    HuddleNotices.INSTANCE.notifyHuddleStarted(app, "h", "Ann", "Ann");
    P.updateSummary(app);
    // A huddle notice next to one message is not enough for a summary.
    assertNull(shadowOf(nm).getNotification(3));
  }

  @Test
  public void outstandingFileRoundTrip() throws Exception {
    P.saveOutstanding(app, set("c", "a", "b"));
    assertEquals(asList("c", "a", "b"), out());
    put("notif_outstanding.json", "[\"x\",\"\",\"y\",\"x\"]");
    // Reading drops duplicates and empty ids and keeps the first order; unparseable content gives
    // an empty list.
    assertEquals(asList("x", "y"), out());
    put("notif_outstanding.json", "{not json");
    assertEquals(List.of(), out());
  }

  @Test
  public void drainReplacesRetainsAndClearsTray() throws Exception {
    note("r");
    P.saveOutstanding(app, set("r"));
    put("notif_policy.json", o("clearTrayOnRead", false));
    // Both messages are for p, and the one with the larger atMs, New at 5, decides the text.
    put("inbox.json", new JSONArray().put(msg("p", "Old", "old", 1)).put(msg("p", "New", "new", 5)));
    P.drainOutstanding(app, false);
    assertEquals(asList("p", "r"), out());
    assertEquals(ids("p", "r", 3), tray());
    assertEquals("new", text(id("p"), TEXT));
    put("notif_policy.json", o("clearTrayOnRead", true));
    put("inbox.json", new JSONArray().put(msg("q", "Q", "q", 9)));
    P.drainOutstanding(app, false);
    // With clearTrayOnRead on, r is neither retained nor left in the tray.
    assertEquals(asList("q"), out());
    assertEquals(ids("q", 3), tray());
    note("stale");
    // The inbox was deleted by the previous drain, so this one plans nothing, keeps q outstanding
    // and leaves stale in the tray.
    P.drainOutstanding(app, false);
    assertEquals(asList("q"), out());
    assertEquals(ids("q", "stale", 3), tray());
  }
}
