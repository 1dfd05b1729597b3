/*
 * Drives MainActivity and its helpers under Robolectric. It covers theme and keyring setup at app
 * start, the web view's clients and colours, and the saved resume frame. It also covers load-error
 * and renderer-crash recovery, camera and microphone requests from the page, tray clearing,
 * queueing of tapped notifications, huddle-aware pausing, plugin wiring and a foreground service.
 * launch() keeps the ActivityController, so a test can later step pause, resume, stop or new
 * intents on the same activity. Many assertions read state that the code under test writes to the
 * cache dir, the data dir or shared preferences.
 */
package com.altetro.cipher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.tauri.plugin.Plugin;
import app.tauri.plugin.PluginHandle;
import app.tauri.plugin.PluginManager;

import huddle.CallState;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainWindowTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Kept from the last launch so tests can drive later lifecycle steps and new intents on that
   * activity.
   */
  private ActivityController<MainActivity> controller;

  @Before
  public void reset() {
    // The call state and these plugin manager fields are static, so they are reset to keep one
    // test's values out of the next.
    HuddleCallController.callState.value = CallState.Idle;
    PluginManager.b = null;
    PluginManager.c.clear();
  }

  private MainActivity launch(Intent intent) {
    // setup() runs create, start and resume; idling afterwards lets work posted during start-up
    // finish before the test looks at the window.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    ShadowLooper.idleMainLooper();
    return controller.get();
  }

  private static ViewGroup content(MainActivity a) {
    return a.findViewById(android.R.id.content);
  }

  private static WebView webView(MainActivity a) {
    // Assumes the web view is the first child of the content frame.
    return (WebView) content(a).getChildAt(0);
  }

  private static int background(View v) {
    // Only valid when the view's background is a ColorDrawable; any other drawable throws
    // ClassCastException.
    return ((ColorDrawable) v.getBackground()).getColor();
  }

  private void write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes());
  }

  @Test
  public void appStartTurnsStoredThemeIntoNightModeAndInitialisesKeyring() {
    CipherApplication application = (CipherApplication) app;
    String[] themes = {"dark", "light", "system"};
    int[] modes = {2, 1, -1};
    for (int i = 0; i < themes.length; i++) {
      app.getSharedPreferences("system_bars", 0).edit().putString("theme", themes[i]).commit();
      application.onCreate();
      // Each stored theme maps to the matching AppCompat night mode: dark is 2 (yes), light is 1
      // (no), and system is -1 (follow system).
      assertEquals(themes[i], modes[i], AppCompatDelegate.getDefaultNightMode());
    }
    assertTrue(new File(app.getFilesDir(), "keyring.key").exists());
  }

  /** The README's start command: launches MainActivity and prints what its window holds. */
  @Test
  public void start() throws Exception {
    // A stale frame is planted before launch so the test can show that start-up deletes it.
    write(new File(app.getCacheDir(), "resume-frame.jpg"), "stale");
    MainActivity a = launch(new Intent(app, MainActivity.class));
    WebView w = webView(a);
    System.out.println("application: " + app.getClass().getName());
    System.out.println("activity: " + a.getClass().getName() + " " + a.getLifecycle().getCurrentState());
    System.out.println("webView: " + w.getClass().getName() + ", background #" + Integer.toHexString(shadowOf(w).getBackgroundColor()));
    System.out.println("webViewClient: " + shadowOf(w).getWebViewClient().getClass().getName());
    System.out.println("webChromeClient: " + shadowOf(w).getWebChromeClient().getClass().getName());
    System.out.println("theme: " + ThemeChrome.themeOf(a) + ", night mode " + AppCompatDelegate.getDefaultNightMode()
        + ", rail #" + Integer.toHexString(background(content(a))));
    System.out.println("runtime calls: " + Rust.calls);
    assertEquals("RESUMED", a.getLifecycle().getCurrentState().name());
    assertTrue(shadowOf(w).getWebViewClient() instanceof MainActivity.StartupClient);
    assertTrue(shadowOf(w).getWebChromeClient() instanceof MainActivity.HuddleCaptureChrome);
    assertFalse(MainActivity.isWebViewPending(a));
    // The light theme's colours: the content frame (the rail) and the web view each get their own
    // colour.
    assertEquals(0xFFdfe4e8, background(content(a)));
    assertEquals(0xFFF9FAFC, shadowOf(w).getBackgroundColor());
    assertFalse(new File(app.getCacheDir(), "resume-frame.jpg").exists());
    assertEquals("1000062:1.0.62", app.getSharedPreferences("webview_startup", 0).getString("asset_epoch", null));
    // The start-up permission prompt asks for notifications.
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    // System bars report insets of 1, 2, 3 and 4, and the IME reports a bottom inset of 9. The
    // expected padding uses the bars on the left, top and right, and the IME's 9 at the bottom in
    // place of the bars' 4.
    WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 2, 3, 4))
        .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 9)).build();
    ViewCompat.dispatchApplyWindowInsets(content(a), insets);
    assertEquals(Arrays.asList(1, 2, 3, 9), Arrays.asList(content(a).getPaddingLeft(), content(a).getPaddingTop(),
        content(a).getPaddingRight(), content(a).getPaddingBottom()));
  }

  @Test
  public void setSystemBarsStoresThemeAndRestylesWindow() {
    MainActivity a = launch(new Intent(app, MainActivity.class));
    // Called with the application context, yet it restyles the open activity once the posted work
    // has run.
    MainActivity.setSystemBars(app, "dark", true);
    ShadowLooper.idleMainLooper();
    assertEquals("dark", ThemeChrome.themeOf(app));
    assertEquals(0xFF161a1d, background(content(a)));
    assertEquals(0xFF14171E, shadowOf(webView(a)).getBackgroundColor());
  }

  @Test
  public void resumeFrameIsSavedOnPauseShownOnNextStartAndRemoved() throws Exception {
    launch(new Intent(app, MainActivity.class));
    MainActivity.uiReady(controller.get());
    ShadowLooper.idleMainLooper();
    controller.pause();
    ShadowLooper.idleMainLooper();
    // Waits on an empty task queued after the save, so the frame file is checked only after the
    // executor has got that far.
    ResumeFrame.executor.submit(() -> { }).get();
    File frame = new File(app.getCacheDir(), "resume-frame.jpg");
    assertTrue(frame.length() > 0);
    controller.stop().destroy();

    MainActivity a = launch(new Intent(app, MainActivity.class));
    assertNotNull(content(a).findViewById(R.id.cipher_resume_frame));
    // Advancing the clock by the frame timeout makes the overlay that covered the new launch go
    // away.
    ShadowLooper.idleMainLooper(ResumeFrame.TIMEOUT_MS, TimeUnit.MILLISECONDS);
    assertNull(content(a).findViewById(R.id.cipher_resume_frame));
  }

  /**
   * A fixed main-frame GET request, because the error handler is given a request object along with
   * each error.
   */
  static class Request implements WebResourceRequest {
    public Uri getUrl() { return Uri.parse("https://app.local/"); }
    public boolean isForMainFrame() { return true; }
    public boolean isRedirect() { return false; }
    public boolean hasGesture() { return false; }
    public String getMethod() { return "GET"; }
    public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
  }

  static WebResourceError error(int code) {
    return new WebResourceError() {
      public int getErrorCode() { return code; }
      public CharSequence getDescription() { return "failed"; }
    };
  }

  @Test
  public void startupRecoveryRetriesThenShowsErrorAndUiReadyRemovesIt() {
    MainActivity a = launch(new Intent(app, MainActivity.class));
    WebView w = webView(a);
    WebViewClient client = shadowOf(w).getWebViewClient();
    // A connect error comes first, then three host-lookup errors, each followed by 300 ms of idle
    // time. Only 2 reloads are made in all before the view under that id shows up.
    client.onReceivedError(w, new Request(), error(WebViewClient.ERROR_CONNECT));
    for (int i = 0; i < 3; i++) {
      client.onReceivedError(w, new Request(), error(WebViewClient.ERROR_HOST_LOOKUP));
      ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }
    assertEquals(2, shadowOf(w).getReloadInvocations());
    assertNotNull(a.findViewById(2131231113));
    // uiReady removes the view left by the failed start-up.
    MainActivity.uiReady(a);
    ShadowLooper.idleMainLooper();
    assertNull(a.findViewById(2131231113));

    MainActivity b = launch(new Intent(app, MainActivity.class));
    WebView v = webView(b);
    RenderProcessGoneDetail gone = new RenderProcessGoneDetail() {
      public boolean didCrash() { return true; }
      public int rendererPriorityAtExit() { return 0; }
    };
    for (int i = 0; i < 4; i++) {
      // Each renderer crash reports handled (true); after four crashes, 3 reloads have been made
      // and the same view is shown.
      assertTrue(shadowOf(v).getWebViewClient().onRenderProcessGone(v, gone));
      ShadowLooper.idleMainLooper();
    }
    assertEquals(3, shadowOf(v).getReloadInvocations());
    assertNotNull(b.findViewById(2131231113));
  }

  /**
   * Records how the chrome client answers a page's capture request: the granted resource list, or
   * a denial.
   */
  static class Capture extends PermissionRequest {
    final String[] resources;
    List<String> granted;
    boolean denied;
    Capture(String... resources) { this.resources = resources; }
    public Uri getOrigin() { return Uri.parse("https://app.local/"); }
    public String[] getResources() { return resources; }
    public void grant(String[] r) { granted = Arrays.asList(r); }
    public void deny() { denied = true; }
  }

  /** Answers the oldest open permission prompt as the system sheet does; returns the names asked. */
  private static List<String> answer(MainActivity a, int... results) {
    ShadowActivity.IntentForResult prompt = shadowOf(a).getNextStartedActivityForResult();
    String[] names = prompt.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    shadowOf(a).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    return Arrays.asList(names);
  }

  @Test
  public void captureRequestsGetRuntimePermissionsFirst() {
    MainActivity a = launch(new Intent(app, MainActivity.class));
    // Answers the start-up notifications prompt so the capture prompts below are next in the
    // queue.
    answer(a, PackageManager.PERMISSION_GRANTED);
    MainActivity.HuddleCaptureChrome chrome = (MainActivity.HuddleCaptureChrome) shadowOf(webView(a)).getWebChromeClient();
    String audio = PermissionRequest.RESOURCE_AUDIO_CAPTURE, video = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    // With both runtime permissions already held, the request is granted at once with no prompt.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    Capture both = new Capture(audio, video);
    chrome.onPermissionRequest(both);
    assertEquals(Arrays.asList(audio, video), both.granted);

    shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
    Capture older = new Capture(audio), newer = new Capture(audio, video);
    // A newer request arriving while an older one waits denies the older one; the prompt then
    // opened for the newer one is answered denied.
    chrome.onPermissionRequest(older);
    chrome.onPermissionRequest(newer);
    assertTrue(older.denied);
    answer(a, PackageManager.PERMISSION_DENIED);

    Capture partial = new Capture(audio, video);
    chrome.onPermissionRequest(partial);
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // The prompt asks for both runtime permissions in order. With only audio granted, the page
    // receives only the audio resource.
    assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
        answer(a, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED));
    assertEquals(Collections.singletonList(audio), partial.granted);

    Capture camera = new Capture(video);
    chrome.onPermissionRequest(camera);
    answer(a, PackageManager.PERMISSION_DENIED);
    assertTrue(camera.denied);

    // The page's dialogs, console, progress, title and fullscreen video still reach the wrapped client.
    List<String> seen = new ArrayList<>();
    WebView w = webView(a);
    w.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onJsAlert(WebView v, String url, String m, JsResult r) { return seen.add("alert " + m); }
      @Override public boolean onConsoleMessage(ConsoleMessage m) { return seen.add("console " + m.message()); }
      @Override public void onProgressChanged(WebView v, int p) { seen.add("progress " + p); }
      @Override public void onReceivedTitle(WebView v, String t) { seen.add("title " + t); }
      @Override public void onShowCustomView(View v, CustomViewCallback c) { seen.add("fullscreen"); }
    });
    // Re-arming wraps the plain client just installed, so the capture chrome is still in place
    // while the other page callbacks are passed through.
    MainActivity.armWebViewFrom(a);
    WebChromeClient wrapped = shadowOf(w).getWebChromeClient();
    assertTrue(wrapped instanceof MainActivity.HuddleCaptureChrome);
    assertTrue(wrapped.onJsAlert(w, "u", "hi", null));
    assertTrue(wrapped.onConsoleMessage(new ConsoleMessage("log", "u", 1, ConsoleMessage.MessageLevel.LOG)));
    wrapped.onProgressChanged(w, 50);
    wrapped.onReceivedTitle(w, "Cipher");
    wrapped.onShowCustomView(new View(a), null);
    assertEquals(Arrays.asList("alert hi", "console log", "progress 50", "title Cipher", "fullscreen"), seen);
  }

  @Test
  public void trayIsClearedOnResumeUnlessPolicySaysOtherwise() throws Exception {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    HybridNotifications.createChannels(app);
    Notification n = new Notification.Builder(app, "cipher_messages").setSmallIcon(R.mipmap.ic_launcher).build();
    // Four notifications are posted, and only id 2 remains after launch clears the tray.
    for (int id : new int[] {1, 2, 3, 77}) nm.notify(id, n);
    launch(new Intent(app, MainActivity.class));
    assertEquals(1, nm.getActiveNotifications().length);
    assertEquals(2, nm.getActiveNotifications()[0].getId());

    // With clearTrayOnRead set to false in the policy file, resuming leaves the re-posted 77
    // beside 2.
    write(new File(app.getDataDir(), "notif_policy.json"), "{\"clearTrayOnRead\":false}");
    nm.notify(77, n);
    controller.pause().resume();
    assertEquals(2, nm.getActiveNotifications().length);
  }

  @Test
  public void tappedNotificationIsQueuedForWebLayer() throws Exception {
    launch(new Intent(app, MainActivity.class).putExtra("cipher.conversation_id", "c1"));
    controller.newIntent(new Intent(app, MainActivity.class).putExtra("cipher.conversation_id", "c2"));
    String queue = new String(Files.readAllBytes(new File(app.getDataDir(), "open_queue.json").toPath()));
    // Conversation ids from the launch intent and the new intent are appended in arrival order as
    // a JSON array.
    assertEquals("[\"c1\",\"c2\"]", queue);
  }

  @Test
  public void activeHuddleKeepsWebViewRunningThroughPause() {
    MainActivity a = launch(new Intent(app, MainActivity.class));
    controller.pause();
    // With no huddle, pausing does not call the web view's onResume.
    assertFalse(shadowOf(webView(a)).wasOnResumeCalled());
    controller.resume();
    HuddleCallController.callState.value = CallState.Active;
    controller.pause().stop();
    // With a call active, pausing and stopping call onResume on the web view, so it keeps running.
    assertTrue(shadowOf(webView(a)).wasOnResumeCalled());
  }

  @Test
  public void pluginsGetActivityLaunchersAndNewIntents() {
    List<Intent> received = new ArrayList<>();
    PluginManager.c.put("p", new PluginHandle(new Plugin() {
      // Records every intent this plugin's override receives, so the test can check that new
      // intents reach it.
      @Override public void c(Intent intent) { received.add(intent); }
    }));
    MainActivity a = launch(new Intent(app, MainActivity.class));
    assertSame(a, PluginManager.b);
    assertNotNull(PluginManager.d);
    assertNotNull(PluginManager.e);
    Intent next = new Intent(app, MainActivity.class).putExtra("x", 1);
    controller.newIntent(next);
    assertEquals(Collections.singletonList(next), received);
    // The runtime's recorded calls must include these lifecycle names, whatever else was recorded.
    assertTrue(Rust.calls.containsAll(Arrays.asList("create", "wryCreate", "start", "resume")));
  }

  @Test
  public void foregroundServicesStartThroughServiceHelpers() {
    PushDrainService push = Robolectric.buildService(PushDrainService.class).create().startCommand(0, 1).get();
    // The push drain service goes to the foreground with notification id 4 and the data-sync
    // service type.
    assertEquals(4, shadowOf(push).getLastForegroundNotificationId());
    assertEquals(android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC, push.getForegroundServiceType());
  }
}
