package com.altetro.cipher

import android.Manifest
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.altetro.cipher.LocationModePolicy.ArActivity
import com.altetro.cipher.LocationModePolicy.Motion
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.lang.ref.WeakReference

/**
 * Foreground location watch (notification id 7). A [LocationModeMachine] drives the fused location
 * request; every fix goes to [LocationPublisher]. Started and stopped by [LocationBridge].
 */
class LocationService : Service() {

  /** Null until the first start, and again after onDestroy. */
  @JvmField var machine: LocationModeMachine? = null
  /** The intent's distance: a floor under every mode's own distance filter. */
  private var minDistanceM = 0f
  private val handler = Handler(Looper.getMainLooper())
  private val fused by lazy { LocationServices.getFusedLocationProviderClient(this) }
  private val transitionsIntent by lazy {
    val intent = Intent(this, ActivityTransitionReceiver::class.java)
      .setAction(TRANSITIONS_ACTION).setPackage(packageName)
    val mutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
    PendingIntent.getBroadcast(this, 0, intent, mutable or PendingIntent.FLAG_UPDATE_CURRENT)
  }
  private val tick = object : Runnable {
    override fun run() {
      machine?.let { applyStep(it.onTick(now())) }
      handler.postDelayed(this, TICK_MS)
    }
  }

  /** Play services deliver fixes here; each one takes the same path as a fresh fix. */
  @JvmField val locationCallback = object : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
      result.locations.forEach { onFix(it) }
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    running = WeakReference(this)
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    HybridNotifications.createChannels(this)
    val note = NotificationCompat.Builder(this, "cipher_background")
      .setSmallIcon(R.mipmap.ic_launcher)
      .setContentTitle("Sharing your location")
      .setOngoing(true)
      .build()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceHelpers.startLocationForeground(this, note)
    else startForeground(7, note)
    val intervalMs = intent?.getLongExtra("intervalMs", 0L) ?: 0L
    val distanceM = intent?.getFloatExtra("minDistanceM", 0f) ?: 0f
    val distanceChanged = distanceM != minDistanceM
    minDistanceM = distanceM
    val current = machine
    if (current == null) {
      val fresh = LocationModeMachine(intervalMs, now())
      machine = fresh
      requestUpdates(fresh.mode)
      requestActivityTransitions()
      handler.postDelayed(tick, TICK_MS)
    } else {
      current.baseIntervalMs = intervalMs
      val step = current.evaluate(now())
      applyStep(step)
      if (distanceChanged && !step.changed) requestUpdates(step.mode)
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    fused.removeLocationUpdates(locationCallback)
    try {
      ActivityRecognition.getClient(this).removeActivityTransitionUpdates(transitionsIntent)
    } catch (e: SecurityException) {
      Log.w(TAG, "activity transitions not removed: " + e.message)
    }
    if (running?.get() === this) running = null
    machine = null
    LocationPublisher.instance.nativeOnStopped()
    super.onDestroy()
  }

  /** Records a viewer claim; a new viewer switches to the viewed mode with a fresh fix. */
  fun viewerHeartbeat(key: String, expiresAtMs: Long) {
    val m = machine ?: return
    m.viewerLedger.entries[key] = expiresAtMs
    applyStep(m.evaluate(now()))
  }

  /** Asks Play services for activity transitions, when ACTIVITY_RECOGNITION is granted. */
  fun requestActivityTransitions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(this,
        Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED) return
    val transitions = listOf(DetectedActivity.STILL, DetectedActivity.WALKING,
      DetectedActivity.RUNNING, DetectedActivity.ON_FOOT, DetectedActivity.ON_BICYCLE,
      DetectedActivity.IN_VEHICLE).map {
      ActivityTransition.Builder().setActivityType(it)
        .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build()
    }
    val onRecognition: (Any?) -> Unit = {
      machine?.let { applyStep(it.onMotionSourceChanged(true, now())) }
    }
    try {
      ActivityRecognition.getClient(this)
        .requestActivityTransitionUpdates(ActivityTransitionRequest(transitions), transitionsIntent)
        .addOnSuccessListener(ResultForwarder(onRecognition, 0))
    } catch (e: SecurityException) {
      Log.w(TAG, "activity transitions not requested: " + e.message)
    }
  }

  /** Publishes the fix for the latest live viewer and feeds the heuristic while it is the source. */
  fun onFix(fix: Location) {
    val m = machine ?: return
    val now = now()
    val key = m.viewerLedger.entries.filter { it.value > now }.maxByOrNull { it.value }?.key ?: ""
    LocationPublisher.instance.nativeOnFix(key.substringBefore(':'), key.substringAfter(':', ""),
      fix.latitude, fix.longitude, if (fix.hasAccuracy()) fix.accuracy.toDouble() else 0.0, fix.time)
    if (m.motionSource == LocationModePolicy.MotionSource.HEURISTIC) {
      m.motionHeuristic.estimate(fix)?.let { applyStep(m.onMotionChanged(it, now)) }
    }
  }

  private fun applyStep(step: LocationModeMachine.Step) {
    if (step.changed) requestUpdates(step.mode)
    if (step.wantsFreshFix) freshFix(step.mode)
  }

  private fun requestUpdates(mode: LocationModePolicy.Mode) {
    val request = LocationRequest.Builder(priorityOf(mode.priority), mode.intervalMs)
      .setMinUpdateIntervalMillis(mode.minIntervalMs)
      .setMinUpdateDistanceMeters(maxOf(mode.minDistanceM, minDistanceM))
      .setMaxUpdateDelayMillis(mode.maxUpdateDelayMs)
      .build()
    try {
      fused.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    } catch (e: SecurityException) {
      Log.w(TAG, "location updates not requested: " + e.message)
    }
  }

  private fun freshFix(mode: LocationModePolicy.Mode) {
    val cts = CancellationTokenSource()
    val onFresh: (Any?) -> Unit = { (it as? Location)?.let(::onFix) }
    try {
      fused.getCurrentLocation(priorityOf(mode.priority), cts.token)
        .addOnSuccessListener(ResultForwarder(onFresh, 1))
      handler.postDelayed(ActionRunnable(1, cts), FRESH_FIX_TIMEOUT_MS)
    } catch (e: SecurityException) {
      Log.w(TAG, "fresh fix not requested: " + e.message)
    }
  }

  companion object {
    private const val TAG = "CipherLocation"
    private const val TRANSITIONS_ACTION = "com.altetro.cipher.LOCATION_ACTIVITY_TRANSITIONS"
    private const val TICK_MS = 60_000L
    private const val FRESH_FIX_TIMEOUT_MS = 30_000L

    /** The live service, set in onCreate and cleared in onDestroy. */
    @JvmField var running: WeakReference<LocationService>? = null

    private fun now() = System.currentTimeMillis()

    private fun priorityOf(priority: LocationModePolicy.Priority): Int = when (priority) {
      LocationModePolicy.Priority.HIGH_ACCURACY -> Priority.PRIORITY_HIGH_ACCURACY
      LocationModePolicy.Priority.BALANCED_POWER_ACCURACY -> Priority.PRIORITY_BALANCED_POWER_ACCURACY
      LocationModePolicy.Priority.LOW_POWER -> Priority.PRIORITY_LOW_POWER
      LocationModePolicy.Priority.PASSIVE -> Priority.PRIORITY_PASSIVE
    }

    /** Only entered transitions change the motion; exits are ignored. */
    fun onTransition(activity: ArActivity, entered: Boolean) {
      if (!entered) return
      val motion = when (activity) {
        ArActivity.STILL -> Motion.STILL
        ArActivity.WALKING, ArActivity.RUNNING, ArActivity.ON_FOOT -> Motion.ON_FOOT
        ArActivity.ON_BICYCLE, ArActivity.IN_VEHICLE -> Motion.VEHICLE
      }
      postOnMain { service ->
        service.machine?.let { service.applyStep(it.onMotionChanged(motion, now())) }
      }
    }

    /** Runs [action] on the main thread against the running service; dropped when none runs. */
    fun postOnMain(action: (LocationService) -> Unit) {
      Handler(Looper.getMainLooper()).post(ActionRunnable(action))
    }

    @JvmStatic fun cancelFreshFix(cts: CancellationTokenSource) = cts.cancel()

    @JvmStatic fun dispatchFix(cb: (Any?) -> Unit, it: Any?) = cb(it)

    @JvmStatic fun dispatchRecognition(cb: (Any?) -> Unit, it: Any?) = cb(it)
  }
}
