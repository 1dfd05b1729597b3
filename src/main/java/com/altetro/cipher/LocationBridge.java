/*
 * Exposes location operations that return short status words or JSON strings: permission status,
 * blocking permission requests, a one-shot fix, and starting or stopping the watch service. A
 * blocking request runs the system prompt on the UI thread, keeps a one-shot callback in the
 * static permissionResult field and waits on a latch. onPermissionResult releases that latch when
 * it is handed the activity's result, and the callback field is cleared afterwards. Shared
 * preferences record whether each prompt has been shown and how often activity recognition was
 * denied, which lets the status methods tell a first prompt from a lasting denial.
 */
package com.altetro.cipher;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import java.lang.ref.Reference;
import java.util.concurrent.CountDownLatch;

import androidx.core.content.ContextCompat;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android location access for the bridge: permission prompts, one-shot fixes and the
 * background watch service. Permission results are delivered through [onPermissionResult].
 */
public final class LocationBridge {

    private static final String TAG = "CipherLocation";
    /**
     * Request code for the combined fine-and-coarse prompt; onPermissionResult uses it to choose
     * the ASKED flag.
     */
    public static final int REQUEST_CODE = 41068;
    /**
     * Issued only after [REQUEST_CODE] has been granted as either fine or coarse location.
     */
    public static final int REQUEST_BACKGROUND = 41069;
    /**
     * Issued from [maybeAskActivityRecognition] when the watch service is started.
     */
    public static final int REQUEST_ACTIVITY = 41070;
    /**
     * Preference file that holds both asked flags and the count of activity-recognition denials.
     */
    private static final String PREFS = "cipher_location";
    private static final String ASKED = "asked";
    private static final String BACKGROUND_ASKED = "background_asked";
    private static final String ACTIVITY_DENIED = "activity_denied";
    /**
     * The background wait is longer than the foreground one; both bound how long a caller thread
     * stays blocked.
     */
    private static final long WAIT_SECONDS = 20L;
    private static final long BACKGROUND_WAIT_SECONDS = 120L;
    /**
     * Singleton used to reach the private instance helpers; the public operations are static.
     */
    public static final LocationBridge INSTANCE = new LocationBridge();
    private LocationBridge() {}
    /** Pending result callback, completed from onPermissionResult. */
    private static volatile Function1 permissionResult;

    /**
     * Returns unsupported without a LocationManager, granted if either fine or coarse is held,
     * denied only when the prompt was recorded as asked and the activity offers no rationale for
     * either permission, and prompt otherwise, including when no activity can be reached.
     */
    public static final String status(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        LocationManager lm = ctx.getSystemService(LocationManager.class);
        if (lm == null) return "unsupported";
        boolean fine = INSTANCE.granted(ctx, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = INSTANCE.granted(ctx, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (fine || coarse) return "granted";
        android.content.SharedPreferences prefs =
            ctx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
        boolean asked = prefs.getBoolean(ASKED, false);
        Activity activity = INSTANCE.activity(ctx);
        // Android reports no rationale both before the first request and after a lasting denial,
        // so the asked flag is what separates those two cases.
        if (asked && activity != null
            && !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
            && !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return "denied";
        }
        return "prompt";
    }

    /**
     * Example on Android 10 or later: foreground granted, background not held and never asked
     * gives prompt; asked with a rationale offered gives prompt; asked with no rationale gives
     * denied. Below Android 10 the result follows the foreground status.
     */
    public static final String backgroundStatus(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        String fine = status(ctx);
        boolean background = INSTANCE.granted(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        int sdk = android.os.Build.VERSION.SDK_INT;
        String result;
        if (fine.equals("unsupported")) {
            result = "unsupported";
        } else if (sdk < android.os.Build.VERSION_CODES.Q) {
            result = fine.equals("granted") ? "granted" : fine;
        } else if (background) {
            result = "granted";
        } else {
            result = "prompt";
        }
        // Only the case of foreground granted but background still missing continues to the
        // preference and rationale checks; every other result is returned here.
        if (!result.equals("prompt") || !fine.equals("granted")) return result;
        if (sdk < android.os.Build.VERSION_CODES.Q) return "granted";
        android.content.SharedPreferences prefs =
            ctx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
        if (!prefs.getBoolean(BACKGROUND_ASKED, false)) return "prompt";
        Activity activity = INSTANCE.activity(ctx);
        if (activity != null
            && activity.shouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_BACKGROUND_LOCATION)) return "prompt";
        return "denied";
    }

    /**
     * Returns granted at once if already held, and error:no_activity when no MainActivity can be
     * found; otherwise it blocks the caller for up to WAIT_SECONDS while the prompt runs on the UI
     * thread.
     */
    public static final String request(Context ctx) throws InterruptedException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        if (Intrinsics.areEqual(status(ctx), "granted")) return "granted";
        MainActivity activity = INSTANCE.activity(ctx);
        if (activity == null) return "error:no_activity";
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        String[] word = new String[1]; // single write, read after latch.await → effectively final
        activity.runOnUiThread(new PermissionRunnable(activity, word, latch, 0));
        latch.await(WAIT_SECONDS, java.util.concurrent.TimeUnit.SECONDS);
        permissionResult = null; // a timeout abandons the callback rather than emitting late
        // The real status is read again after the wait, so a grant that arrived after the timeout
        // still returns granted; otherwise the callback's word is returned, or prompt when no word
        // arrived.
        if (!Intrinsics.areEqual(status(ctx), "granted")) {
            String w = word[0];
            if (w == null) w = "prompt";
            return w;
        }
        return "granted";
    }
    /**
     * Requires foreground location and returns prompt without it; below Android 10 it reports
     * granted without prompting. The answer comes from backgroundStatus read after the wait, not
     * from the callback word.
     */
    public static final String requestBackground(Context ctx)
        throws InterruptedException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        if (!Intrinsics.areEqual(status(ctx), "granted")) return "prompt";
        if (Intrinsics.areEqual(backgroundStatus(ctx), "granted")) return "granted";
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return "granted";
        MainActivity activity = INSTANCE.activity(ctx);
        if (activity == null) return "prompt";
        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        String[] word = new String[1];
        activity.runOnUiThread(new PermissionRunnable(activity, word, latch, 1));
        latch.await(BACKGROUND_WAIT_SECONDS, java.util.concurrent.TimeUnit.SECONDS);
        permissionResult = null;
        String actual = backgroundStatus(ctx);
        return actual.length() != 0 ? actual : word[0] == null ? "prompt" : word[0];
    }

    /**
     * The callback is stored before the prompt is shown, so it is already in place when the result
     * is delivered. Because there is only one callback field, a second request replaces any
     * pending callback, and the earlier waiter then runs until its timeout.
     */
    static void requestFineLocationPermission(MainActivity activity, String[] word,
        CountDownLatch latch) {
        permissionResult = new PermissionResultCallback(word, latch);
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
    }

    /**
     * Same pattern as the foreground request, but with the background callback type and
     * REQUEST_BACKGROUND.
     */
    static void requestBackgroundPermission(MainActivity activity, String[] word,
        CountDownLatch latch) {
        permissionResult = new BackgroundPermissionResultCallback(word, latch);
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
            REQUEST_BACKGROUND);
    }

    /**
     * Returns the fix as JSON, or error:permission, error:unavailable, error:location_off or
     * error:timeout. GPS is preferred when both GPS and network are enabled. Updates are requested
     * on the main looper while the calling thread waits up to WAIT_SECONDS.
     */
    public static final String current(Context ctx) throws InterruptedException, JSONException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        if (!Intrinsics.areEqual(status(ctx), "granted")) return "error:permission";
        LocationManager lm = ctx.getSystemService(LocationManager.class);
        if (lm == null) return "error:unavailable";
        String provider;
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            return "error:location_off";
        }

        java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
        final android.location.Location[] fixHolder = new android.location.Location[1];
        final android.location.LocationListener listener = new android.location.LocationListener() {
            @Override public final void onLocationChanged(android.location.Location location) {
                Intrinsics.checkNotNullParameter(location, "location");
                fixHolder[0] = location;
                latch.countDown();
                // Removing itself after the first fix makes the listener one-shot.
                lm.removeUpdates(this);
            }
            @Override public final void onProviderEnabled(String provider) {
                Intrinsics.checkNotNullParameter(provider, "provider");
            }
            @Override public final void onProviderDisabled(String provider) {
                Intrinsics.checkNotNullParameter(provider, "provider");
            }
            @Override public final void onStatusChanged(String provider, int status, android.os.Bundle extras) {}
        };

        android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        try {
            main.post(() -> {
                Intrinsics.checkNotNullParameter(lm, "$manager");
                Intrinsics.checkNotNullParameter(provider, "$provider");
                Intrinsics.checkNotNullParameter(listener, "$listener");
                Intrinsics.checkNotNullParameter(latch, "$latch");
                try {
                    lm.requestLocationUpdates(
                        provider,
                        0L,
                        0f,
                        listener,
                        android.os.Looper.getMainLooper()
                    );
                } catch (SecurityException e) {
                    // A SecurityException during registration releases the latch at once with no
                    // fix, so the caller returns error:unavailable instead of waiting out the
                    // timeout.
                    latch.countDown();
                }
            });
        } catch (SecurityException e) {
            return "error:permission";
        }

        boolean got = latch.await(WAIT_SECONDS, java.util.concurrent.TimeUnit.SECONDS);
        if (!got) {
            // Removal is posted to the main thread, where the listener was registered. The last
            // known location from the same provider then serves as a fallback before timeout is
            // reported.
            main.post(() -> removeLocationUpdates(lm, listener));
            android.location.Location last = null;
            try {
                last = lm.getLastKnownLocation(provider);
            } catch (SecurityException e) { /* fall through */ }
            if (last != null) {
                String encoded = INSTANCE.encode(last);
                if (encoded != null) return encoded;
            }
            return "error:timeout";
        }
        android.location.Location fix = fixHolder[0];
        // Null here means the latch was released by the SecurityException path rather than by a
        // fix.
        if (fix == null) return "error:unavailable";
        return INSTANCE.encode(fix);
    }

    private static void removeLocationUpdates(LocationManager lm, LocationListener listener) {
        Intrinsics.checkNotNullParameter(lm, "$manager");
        Intrinsics.checkNotNullParameter(listener, "$listener");
        lm.removeUpdates(listener);
    }

    /**
     * Example: a minDistanceM of NaN or -3 becomes 25 m, 4000 becomes 1000 m and 40 stays 40. The
     * interval is passed through LocationWatchPolicy.clampIntervalMs before both values travel as
     * intent extras.
     */
    public static final String watchStart(Context ctx, long intervalMs, float minDistanceM) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        if (!Intrinsics.areEqual(status(ctx), "granted")) return "error:permission";
        LocationManager lm = ctx.getSystemService(LocationManager.class);
        if (lm == null) return "error:unavailable";
        if (!INSTANCE.anyProviderEnabled(lm)) return "error:location_off";
        long interval = LocationWatchPolicy.clampIntervalMs(intervalMs);
        float distance = Float.isNaN(minDistanceM) || minDistanceM < 0f ? 25f
            : Math.min(minDistanceM, 1000f);
        Intent intent = new Intent(ctx, LocationService.class)
            .putExtra("intervalMs", interval)
            .putExtra("minDistanceM", distance);
        Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
        Reference running = LocationService.running;
        LocationService live = running != null ? (LocationService) running.get() : null;
        // The service counts as already running only if a live instance is reachable and has a
        // non-null machine; the activity-recognition prompt is considered only when it does not.
        boolean alreadyRunning = (live != null ? live.machine : null) != null;
        try {
            // From Android O the start goes through ContextCompat.startForegroundService; older
            // releases use startService.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(ctx, intent);
            } else {
                ctx.startService(intent);
            }
            if (!alreadyRunning) INSTANCE.maybeAskActivityRecognition(ctx);
            return "ok";
        } catch (Exception e) {
            // If Android refuses to start the service, report that to the caller
            // instead of crashing the bridge call.
            Log.w(TAG, "location service did not start: " + e.getClass().getSimpleName());
            return "error:unavailable";
        }
    }

    /**
     * Posts the viewer key and expiry to the main thread and returns ok without waiting for the
     * action to run.
     */
    public static final String viewerHeartbeat(Context ctx, String viewerKey, long expiresAtMs) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(viewerKey, "viewerKey");
        LocationService.Companion.postOnMain(
            new ViewerHeartbeatAction(expiresAtMs, viewerKey)
        );
        return "ok";
    }

    /**
     * Always returns ok, whether or not the service was running.
     */
    public static final String watchStop(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        ctx.stopService(new Intent(ctx, LocationService.class));
        return "ok";
    }

    /** Android 10+ only. Stops asking once the user has denied twice. */
    private void maybeAskActivityRecognition(Context ctx) {
        // Example: with 0 stored denials it prompts; after 1 denial it prompts only if the system
        // would show a rationale; from 2 denials onward it never prompts. Nothing happens if the
        // permission is already granted or no activity is reachable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return;
        final MainActivity activity = activity(ctx);
        if (activity == null) return;
        android.content.SharedPreferences prefs =
            ctx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
        int denials = prefs.getInt(ACTIVITY_DENIED, 0);
        boolean granted = granted(ctx, Manifest.permission.ACTIVITY_RECOGNITION);
        boolean rationale =
            activity.shouldShowRequestPermissionRationale(Manifest.permission.ACTIVITY_RECOGNITION);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) return;
        if (!granted && (denials <= 0 || denials == 1 && rationale)) {
            // The prompt is posted to the UI thread, so this method returns before the user
            // answers.
            activity.runOnUiThread(new MainActivityRunnable(activity, 0));
        }
    }

    static void requestActivityRecognitionPermission(MainActivity activity) {
        activity.requestPermissions(
            new String[]{Manifest.permission.ACTIVITY_RECOGNITION}, REQUEST_ACTIVITY);
    }

    /**
     * Handles results for all three request codes and ignores any other code. An empty grant array
     * resolves the waiter with prompt and does not mark the prompt as asked.
     */
    public final void onPermissionResult(Context ctx, int requestCode, int[] grantResults) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        // Activity recognition has no waiting callback. Any non-granted entry increments the
        // stored denial count read by maybeAskActivityRecognition, and a full grant notifies the
        // service on the main thread.
        if (requestCode == REQUEST_ACTIVITY) {
            if (grantResults.length == 0) return;
            boolean denied = false;
            int length = grantResults.length;
            for (int i = 0; i < length; i++) {
                int r = grantResults[i];
                if (r != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    denied = true;
                    break;
                }
            }
            if (denied) {
                android.content.SharedPreferences prefs =
                    ctx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
                prefs.edit().putInt(ACTIVITY_DENIED, prefs.getInt(ACTIVITY_DENIED, 0) + 1).apply();
            } else {
                LocationService.Companion.postOnMain(ActivityPermissionGrantedAction.instance);
            }
            return;
        }
        if (requestCode != REQUEST_CODE && requestCode != REQUEST_BACKGROUND) return;
        Function1 callback;
        if (grantResults.length == 0) {
            callback = permissionResult;
            if (callback != null) callback.invoke("prompt");
            permissionResult = null;
            return;
        }
        // Recording the asked flag here is what later lets status and backgroundStatus report
        // denied instead of prompt.
        markAsked(ctx, requestCode == REQUEST_CODE ? ASKED : BACKGROUND_ASKED);
        // One granted entry is enough, so granting only coarse out of the fine-and-coarse pair
        // still reports granted.
        boolean anyGranted = false;
        int length = grantResults.length;
        for (int i = 0; i < length; i++) {
            int r = grantResults[i];
            if (r == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                anyGranted = true;
                break;
            }
        }
        String word = anyGranted ? "granted" : "denied";
        Function1 callback2 = permissionResult;
        if (callback2 != null) callback2.invoke(word);
        // Cleared after delivery, so a later result with no pending request invokes nothing.
        permissionResult = null;
    }

    public final Function1 getPermissionResult() {
        return permissionResult;
    }

    public final void setPermissionResult(Function1 permissionResult) {
        LocationBridge.permissionResult = permissionResult;
    }

    /**
     * accuracyM is 0.0 when the fix carries no accuracy, and atMs is the fix time in milliseconds
     * since the epoch.
     */
    private final String encode(Location location) throws JSONException {
        final double acc = location.hasAccuracy() ? location.getAccuracy() : 0.0;
        JSONObject json = new JSONObject()
            .put("latitude", location.getLatitude())
            .put("longitude", location.getLongitude())
            .put("accuracyM", acc)
            .put("atMs", location.getTime());
        String string = json.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    private final boolean anyProviderEnabled(LocationManager lm) {
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
            || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Prefers the given context when it is a MainActivity; otherwise it uses MainActivity's
     * current reference, which may be absent or already cleared, giving null.
     */
    private final MainActivity activity(Context context) {
        MainActivity activity = null;
        if (context instanceof MainActivity) {
            activity = (MainActivity) context;
        }
        if (activity != null) return activity;
        Reference current = MainActivity.Companion.getCurrent$app_universalRelease();
        return current != null ? (MainActivity) current.get() : null;
    }

    private final boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
            == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * apply updates the in-memory preferences immediately and writes to disk in the background, so
     * later status reads see the flag at once.
     */
    private final void markAsked(Context context, String flag) {
        context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE).edit()
            .putBoolean(flag, true).apply();
    }
}
