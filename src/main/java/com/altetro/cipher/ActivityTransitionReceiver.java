/*
 * Receives the activity-transition broadcast, rebuilds an ActivityTransitionResult from the
 * byte-array extra by unmarshalling it through a Parcel, and maps each event's detected activity
 * onto LocationModePolicy.ArActivity. Each mapped event goes to
 * LocationService.Companion.onTransition with a flag for entering or leaving that activity. A
 * broadcast with another action, without the extra, or whose extra yields no bytes returns without
 * forwarding anything. Events whose type falls outside the six mapped activities are skipped, and
 * the rest are forwarded in the order the result lists them.
 */
package com.altetro.cipher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Manifest-registered receiver for the Play-Services Activity Transition PendingIntent.
 *
 * Each supported transition is forwarded to [LocationService].
 */
public final class ActivityTransitionReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

        // areEqual tolerates a null action, so an intent with no action returns here as a
        // mismatch.
        if (!Intrinsics.areEqual(intent.getAction(), "com.altetro.cipher.LOCATION_ACTIVITY_TRANSITIONS"))
            return;
        if (!intent.hasExtra("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT"))
            return;
        // Unmarshal the transition result from the extra's bytes.
        ActivityTransitionResult result;
        if (!intent.hasExtra("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")) {
            result = null;
        } else {
            Parcelable.Creator<ActivityTransitionResult> creator = ActivityTransitionResult.CREATOR;
            byte[] bytes = intent.getByteArrayExtra("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
            AbstractSafeParcelable parcelable;
            // A null byte array gives a null result, and the receiver returns before the loop.
            if (bytes == null) {
                parcelable = null;
            } else {
                Preconditions.checkNotNull(creator);
                // The Parcel comes from the platform pool and is handed back by recycle once the
                // result has been created.
                Parcel parcel = Parcel.obtain();
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the read position at the end of the data, so it must be
                // rewound to 0 before createFromParcel reads any field.
                parcel.setDataPosition(0);
                parcelable = creator.createFromParcel(parcel);
                parcel.recycle();
            }
            result = (ActivityTransitionResult) parcelable;
        }
        if (result == null) return;

        for (ActivityTransitionEvent txn : result.getTransitionEvents()) {
            LocationModePolicy.ArActivity arActivity = null;
            // Any other type, such as DetectedActivity.UNKNOWN or TILTING, leaves arActivity null.
            switch (txn.getActivityType()) {
                case DetectedActivity.STILL: arActivity = LocationModePolicy.ArActivity.STILL; break;
                case DetectedActivity.IN_VEHICLE: arActivity = LocationModePolicy.ArActivity.IN_VEHICLE; break;
                case DetectedActivity.ON_BICYCLE: arActivity = LocationModePolicy.ArActivity.ON_BICYCLE; break;
                case DetectedActivity.ON_FOOT: arActivity = LocationModePolicy.ArActivity.ON_FOOT; break;
                case DetectedActivity.WALKING: arActivity = LocationModePolicy.ArActivity.WALKING; break;
                case DetectedActivity.RUNNING: arActivity = LocationModePolicy.ArActivity.RUNNING; break;
                default: break;
            }
            if (arActivity == null) continue;
            // The second argument is true only for ACTIVITY_TRANSITION_ENTER.
            LocationService.Companion.onTransition(arActivity,
                txn.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER);
        }
    }

    public static final class Companion {
    }
}
