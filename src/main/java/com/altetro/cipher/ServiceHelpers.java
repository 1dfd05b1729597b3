/*
 * Wraps platform calls in static methods that take the target object as their first argument.
 */
package com.altetro.cipher;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.content.res.TypedArray;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.AttributeSet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

/** Static forwarders for platform calls used across the app. */
public abstract class ServiceHelpers {

  /**
   * Returns the Downloads collection on the primary external storage volume.
   */
  public static Uri downloadsUri() {
    return MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
  }

  public static void saveLayoutAttributes(CoordinatorLayout layout, Context context, int[] attrs, AttributeSet attributeSet, TypedArray ta) {
    // The default style attribute is a fixed resource id here, while the recycler variant takes it
    // from the caller. The trailing zero means no default style resource.
    layout.saveAttributeDataForStyleable(context, attrs, attributeSet, ta, 2130903348, 0);
  }

  public static void saveRecyclerAttributes(RecyclerView view, Context context, int[] attrs, AttributeSet attributeSet, TypedArray ta, int defStyleAttr) {
    view.saveAttributeDataForStyleable(context, attrs, attributeSet, ta, defStyleAttr, 0);
  }

  public static void startLocationForeground(LocationService service, Notification note) {
    // Uses foreground notification id 7 with the location type, while the push service uses id 4,
    // so the two notifications do not replace each other.
    service.startForeground(7, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
  }

  public static void startPushForeground(PushDrainService service, Notification note) {
    service.startForeground(4, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
  }
}
