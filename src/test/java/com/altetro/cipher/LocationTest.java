/*
 * Exercises the location feature under Robolectric: the permission bridge, the foreground watch
 * service, viewer heartbeats, activity-transition handling and the pure mode-selection rules.
 * Bridge calls that block until a permission answer arrives run on a single background executor.
 * Meanwhile the test thread idles the main looper and answers the prompt the way the system dialog
 * would. Published output goes to a fresh temp file named by a system property, and tests read its
 * lines back. Static state, meaning the running service, the pending permission callback and the
 * current activity, is cleared before every test so no test sees another's leftovers.
 */
package com.altetro.cipher;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import com.altetro.cipher.LocationModePolicy.ArActivity;
import com.altetro.cipher.LocationModePolicy.Mode;
import com.altetro.cipher.LocationModePolicy.Motion;
import com.altetro.cipher.LocationModePolicy.MotionSource;
import com.altetro.cipher.LocationModePolicy.Priority;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationResult;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
  /**
   * Extra keys of the platform's permission-request intent: the permission names asked and their
   * per-name results. The tests read and write them to stand in for the system dialog.
   */
  private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
  private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
  private Application app;
  private File published;
  /**
   * Blocking bridge calls run here so the test thread stays free to idle the main looper; one
   * thread keeps submitted calls in order.
   */
  private final ExecutorService bg = Executors.newSingleThreadExecutor();

  @Before
  public void reset() throws Exception {
    app = RuntimeEnvironment.getApplication();
    published = File.createTempFile("publisher", ".txt");
    System.setProperty("cipher.publisher.file", published.getPath());
    // Clearing these statics matters because they outlive a test: a leftover running service or
    // permission callback would receive this test's events.
    LocationService.running = null;
    LocationBridge.INSTANCE.setPermissionResult(null);
    MainActivity.Companion.setCurrent$app_universalRelease(null);
  }

  @After
  public void stop() { bg.shutdownNow(); }

  private List<String> lines() throws Exception { return Files.readAllLines(published.toPath()); }

  /**
   * Accuracy is fixed at 8 m, which shows up as "8.00" in published lines and as "accuracyM":8 in
   * the bridge's JSON.
   */
  private static Location fix(double lat, double lon, long atMs) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(lon);
    l.setAccuracy(8f);
    l.setTime(atMs);
    return l;
  }

  /**
   * The bridge and the service post work to the main thread, so any assertion made after a call or
   * event needs this to run first.
   */
  private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** MainActivity up, its start-up prompt (notifications) answered. */
  private MainActivity mainActivity() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    // answer returns 0 once no prompt is queued, so this loop denies every start-up prompt until
    // none is left.
    while (answer(activity, PERMISSION_DENIED) != 0) {}
    return activity;
  }

  /** Answers the oldest open prompt as the system dialog does; returns its request code. */
  private int answer(MainActivity activity, int result) {
    // The "get" call removes the prompt from the shadow's queue, so each prompt is answered once;
    // ask only peeks until the code matches.
    ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
    if (prompt == null) return 0;
    String[] names = prompt.intent.getStringArrayExtra(NAMES);
    int[] results = new int[names.length];
    Arrays.fill(results, result);
    // Granting in the shadow app as well keeps later permission checks in line with what the
    // simulated dialog reported.
    if (result == PERMISSION_GRANTED) shadowOf(app).grantPermissions(names);
    shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK,
        new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
    return prompt.requestCode;
  }

  /** Runs a blocking bridge call off the main thread and answers its prompt. */
  private String ask(MainActivity activity, Callable<String> call, int code, int result)
      throws Exception {
    Future<String> word = bg.submit(call);
    // Polls for up to about 5 s (500 rounds of 10 ms), idling each round so the bridge can post
    // its request; a prompt with a different request code is left queued.
    for (int i = 0; i < 500; i++) {
      idle();
      ShadowActivity.IntentForResult prompt = shadowOf(activity).peekNextStartedActivityForResult();
      if (prompt != null && prompt.requestCode == code) {
        answer(activity, result);
        // Answering delivers the result that unblocks the background call; waiting up to 5 s turns
        // a hang into a failure.
        return word.get(5, TimeUnit.SECONDS);
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no prompt " + code);
  }

  /** A service started as LocationBridge.watchStart starts it. */
  private ServiceController<LocationService> service(long intervalMs, float distanceM) {
    // Uses the same extra names that watchStart puts on its intent, so the service parses them as
    // it would in the app.
    Intent intent = new Intent(app, LocationService.class)
        .putExtra("intervalMs", intervalMs).putExtra("minDistanceM", distanceM);
    return Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1);
  }

  @Test
  public void permissionPromptsStatusAndOneShotFix() throws Exception {
    MainActivity activity = mainActivity();
    // Before any prompt the status reads "prompt", and a one-shot fix fails with
    // "error:permission" instead of asking.
    assertEquals("prompt", LocationBridge.status(app));
    assertEquals("error:permission", LocationBridge.current(app));
    assertEquals("denied", ask(activity, () -> LocationBridge.request(app),
        LocationBridge.REQUEST_CODE, PERMISSION_DENIED));
    assertEquals("denied", LocationBridge.status(app));
    assertEquals("granted", ask(activity, () -> LocationBridge.request(app),
        LocationBridge.REQUEST_CODE, PERMISSION_GRANTED));
    // Background location has its own status, which is still "prompt" after foreground access was
    // granted.
    assertEquals("prompt", LocationBridge.backgroundStatus(app));
    assertEquals("granted", ask(activity, () -> LocationBridge.requestBackground(app),
        LocationBridge.REQUEST_BACKGROUND, PERMISSION_GRANTED));

    LocationManager lm = app.getSystemService(LocationManager.class);
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Future<String> current = bg.submit(() -> LocationBridge.current(app));
    // The fix is simulated only once a GPS listener is registered, since a location pushed with no
    // listener would reach nothing and the call would time out.
    for (int i = 0; i < 500 && !current.isDone(); i++) {
      idle();
      if (!shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
        shadowOf(lm).simulateLocation(fix(52.52, 13.405, 1_000L));
      }
      Thread.sleep(10);
    }
    // The JSON mirrors the fix: coordinates as given, accuracy 8 written without decimals, and
    // atMs taken from the fix time of 1000.
    assertEquals("{\"latitude\":52.52,\"longitude\":13.405,\"accuracyM\":8,\"atMs\":1000}",
        current.get(5, TimeUnit.SECONDS));
  }

  @Test
  public void watchRunsTheServiceAndPublishesFixes() throws Exception {
    MainActivity activity = mainActivity();
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    shadowOf(app.getSystemService(LocationManager.class))
        .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    // An interval of -1 and a NaN distance fall back to 15 000 ms and 25 m, as the started
    // intent's extras show.
    assertEquals("ok", LocationBridge.watchStart(app, -1L, Float.NaN));
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
    assertEquals(15_000L, started.getLongExtra("intervalMs", 0L));
    assertEquals(25f, started.getFloatExtra("minDistanceM", 0f), 0f);
    ServiceController<LocationService> controller =
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
    LocationService service = controller.get();
    // A foreground notification proves the service went to the foreground on start.
    assertNotNull(shadowOf(service).getLastForegroundNotification());

    // The fresh start asked for activity recognition; granted, transitions go to the receiver.
    assertEquals(LocationBridge.REQUEST_ACTIVITY, answer(activity, PERMISSION_GRANTED));
    idle();
    // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists, so a non-null
    // result proves transitions were registered for this receiver.
    Intent transitions = new Intent(app, ActivityTransitionReceiver.class).setPackage(
        app.getPackageName()).setAction("com.altetro.cipher.LOCATION_ACTIVITY_TRANSITIONS");
    assertNotNull(PendingIntent.getBroadcast(app, 0, transitions,
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE));

    LocationResult result = LocationResult.create(List.of(fix(52.52, 13.405, 1000)));
    service.locationCallback.onLocationResult(result);
    // With no viewer, the channel and viewer fields are empty, which yields the three spaces after
    // "fix". Latitude and longitude follow with 7 decimals, then accuracy with 2, then the time.
    assertEquals(List.of("fix   52.5200000 13.4050000 8.00 1000"), lines());

    assertEquals("ok", LocationBridge.watchStop(app));
    assertEquals(LocationService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Robolectric only records the stop request, so the test destroys the service itself;
    // onDestroy clears running and publishes "stopped".
    controller.destroy();
    assertNull(LocationService.running);
    assertEquals("stopped", lines().get(1));
  }

  @Test
  public void viewerHeartbeatSwitchesToViewedModeUntilItExpires() throws Exception {
    LocationService service = service(15_000L, 25f).get();
    long now = System.currentTimeMillis();
    // The claim key is channel:viewer, and it expires 60 s from now.
    assertEquals("ok", LocationBridge.viewerHeartbeat(app, "chan-1:viewer-9", now + 60_000L));
    idle();
    assertTrue(service.machine.mode.viewed);
    // An unknown motion counts as moving, so a viewed mode asks for high accuracy.
    assertEquals(Priority.HIGH_ACCURACY, service.machine.mode.priority);
    service.locationCallback.onLocationResult(LocationResult.create(List.of(fix(1.5, 2.5, 7))));
    // Viewed fixes carry the claim's channel and viewer, split at the colon, in place of the empty
    // fields.
    assertEquals("fix chan-1 viewer-9 1.5000000 2.5000000 8.00 7", lines().get(0));

    // A tick 1 ms past the expiry drops the claim, so the mode turns unviewed and the ledger
    // empties.
    assertFalse(service.machine.onTick(now + 60_001L).mode.viewed);
    assertTrue(service.machine.viewerLedger.entries.isEmpty());
  }

  @Test
  public void activityTransitionIntentChangesTheMotion() {
    LocationService service = service(15_000L, 25f).get();
    ActivityTransitionEvent event = new ActivityTransitionEvent(DetectedActivity.IN_VEHICLE,
        ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos());
    Intent intent = new Intent("com.altetro.cipher.LOCATION_ACTIVITY_TRANSITIONS");
    // Packs the transition result under the extra the receiver reads, the same way location
    // services deliver it; the receiver hands the event to the service, and idle lets the posted
    // update run.
    SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(List.of(event)),
        intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
    new ActivityTransitionReceiver().onReceive(app, intent);
    idle();
    assertEquals(Motion.VEHICLE, service.machine.motion);
  }

  @Test
  public void modeMachineRules() {
    // Built with a 15 s base at time 0. An unknown motion counts as moving and the mode is
    // unviewed, so the interval is raised to 30 s, updates are batched up to 60 s, and the
    // distance is 25 m.
    LocationModeMachine m = new LocationModeMachine(15_000L, 0L);
    // moving (UNKNOWN) and unviewed: at least 30 s, batched up to 60 s
    assertEquals(new Mode(Priority.BALANCED_POWER_ACCURACY, 30_000L, 30_000L, 25f,
        60_000L, Motion.UNKNOWN, false, MotionSource.HEURISTIC), m.mode);
    m.baseIntervalMs = 90_000L;
    // A 90 s base turns batching off, so maxUpdateDelayMs drops to 0.
    assertEquals(0L, m.evaluate(0L).mode.maxUpdateDelayMs);
    // base fallback: the bridge's clamp
    assertEquals(15_000L, LocationWatchPolicy.clampIntervalMs(0L));
    assertEquals(5_000L, LocationWatchPolicy.clampIntervalMs(1L));
    assertEquals(720_000L, LocationWatchPolicy.clampIntervalMs(Long.MAX_VALUE));

    // still, unviewed: floor by motion source; a larger base wins
    m.baseIntervalMs = 15_000L;
    // Still and unviewed with a heuristic source floors the interval at 240 s with low power; the
    // base of 15 s is below that floor.
    assertEquals(240_000L, m.onMotionChanged(Motion.STILL, 1_000L).mode.intervalMs);
    assertEquals(Priority.LOW_POWER, m.mode.priority);
    // With the source flag set to true, the same still state floors the interval at 720 s instead.
    assertEquals(720_000L, m.onMotionSourceChanged(true, 1_000L).mode.intervalMs);
    m.onMotionSourceChanged(false, 1_000L);
    m.baseIntervalMs = 300_000L;
    // A 300 s base is above the 240 s heuristic floor, so the base is used.
    assertEquals(300_000L, m.evaluate(1_000L).mode.intervalMs);

    // a new viewer wants a fresh fix; still and viewed: 60 s balanced, 10 m
    m.viewerLedger.entries.put("c:v", 100_000L);
    LocationModeMachine.Step step = m.evaluate(2_000L);
    assertTrue(step.changed && step.wantsFreshFix);
    assertEquals(new Mode(Priority.BALANCED_POWER_ACCURACY, 60_000L, 60_000L, 10f,
        0L, Motion.STILL, true, MotionSource.HEURISTIC), step.mode);
    // The fresh-fix request fires only on the step where the viewer appears; a later evaluation
    // with the same viewer does not repeat it.
    assertFalse(m.evaluate(3_000L).wantsFreshFix);

    // moving resumes with a fresh fix; viewed and moving: high accuracy every 5 s
    step = m.onMotionChanged(Motion.VEHICLE, 10_000L);
    assertTrue(step.wantsFreshFix);
    assertEquals(new Mode(Priority.HIGH_ACCURACY, 5_000L, 2_000L, 25f, 0L,
        Motion.VEHICLE, true, MotionSource.HEURISTIC), step.mode);

    // ticks fall back to STILL 240 s after motion started
    assertEquals(Motion.VEHICLE, m.onTick(249_999L).mode.motion);
    assertEquals(Motion.STILL, m.onTick(250_000L).mode.motion);
  }

  @Test
  public void viewerLedgerDropsExpiredClaims() {
    ViewerLedger ledger = new ViewerLedger();
    ledger.entries.put("a", 5L);
    ledger.entries.put("b", 9L);
    // Checking at 5 drops "a", whose expiry equals now, so an expiry at or before now counts as
    // expired; "b" keeps the ledger viewed.
    assertTrue(ledger.isViewed(5L));
    assertEquals(List.of("b"), new ArrayList<>(ledger.entries.keySet()));
    assertFalse(ledger.isViewed(9L));
  }

  /**
   * Calls onPermissionResult directly on the test thread, with no prompt or blocking. The callback
   * stores its word in the one-slot array, which stays null when no word is delivered.
   */
  private String word(int code, int... results) {
    String[] word = new String[1];
    LocationBridge.INSTANCE.setPermissionResult(
        new PermissionResultCallback(word, new CountDownLatch(1)));
    LocationBridge.INSTANCE.onPermissionResult(app, code, results);
    return word[0];
  }

  @Test
  public void permissionResultWordsFlagsAndDenials() {
    SharedPreferences prefs = app.getSharedPreferences("cipher_location", 0);
    // An empty results array, as from a dismissed dialog, reads as "prompt" and does not mark the
    // permission as asked.
    assertEquals("prompt", word(LocationBridge.REQUEST_CODE));
    assertFalse(prefs.getBoolean("asked", false));
    // One granted result among several is enough for "granted".
    assertEquals("granted",
        word(LocationBridge.REQUEST_CODE, PERMISSION_DENIED, PERMISSION_GRANTED));
    assertTrue(prefs.getBoolean("asked", false));
    assertEquals("denied", word(LocationBridge.REQUEST_BACKGROUND, PERMISSION_DENIED));
    assertTrue(prefs.getBoolean("background_asked", false));

    // Activity-recognition answers never produce a word. Only an explicit denial is counted, so
    // the empty answer and the grant leave the count at 1.
    assertNull(word(LocationBridge.REQUEST_ACTIVITY));
    assertNull(word(LocationBridge.REQUEST_ACTIVITY, PERMISSION_DENIED));
    assertNull(word(LocationBridge.REQUEST_ACTIVITY, PERMISSION_GRANTED));
    assertEquals(1, prefs.getInt("activity_denied", 0));
  }

  @Test
  public void transitionsMapToMotion() {
    LocationService service = service(15_000L, 25f).get();
    // Expected motions are indexed by ArActivity ordinal: the first entry is STILL, the next three
    // are on-foot kinds, and the last two are vehicle kinds.
    Motion[] expected = {Motion.STILL, Motion.ON_FOOT, Motion.ON_FOOT, Motion.ON_FOOT,
        Motion.VEHICLE, Motion.VEHICLE};
    for (ArActivity activity : ArActivity.values()) {
      // Entering STILL first makes each activity's enter event a real change, even when the loop
      // repeats the same motion.
      LocationService.Companion.onTransition(ArActivity.STILL, true);
      LocationService.Companion.onTransition(activity, true);
      idle();
      assertEquals(activity.name(), expected[activity.ordinal()], service.machine.motion);
    }
    // An exit transition does not change motion, so the VEHICLE set by the last loop round stays.
    LocationService.Companion.onTransition(ArActivity.STILL, false);
    idle();
    assertEquals(Motion.VEHICLE, service.machine.motion);
  }
}
