package com.altetro.cipher;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Foreground service (dataSync) that runs a high-priority wakeup's drain, then stops. */
public final class PushDrainService extends Service {
  /** One drain at a time, in the order the wakeups came. */
  public static final ExecutorService executor = Executors.newSingleThreadExecutor();

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    HybridNotifications.createChannels(this);
    Notification note = new NotificationCompat.Builder(this, "cipher_background")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle("Cipher")
        .setContentText("Checking for new messages")
        .build();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ServiceHelpers.startPushForeground(this, note);
    } else {
      startForeground(4, note);
    }
    executor.execute(new ActionRunnable(3, this));
    executor.execute(() -> stopSelf(startId));
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
