package com.altetro.cipher;

import U2.e_2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import p1.u_2;

/**
 * Manifest-registered receiver for the Play-Services Activity Transition PendingIntent.
 *
 * Each supported transition is forwarded to [LocationService].
 */
public final class ActivityTransitionReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        e_2.e("context", context);
        e_2.e("intent", intent);

        // Only this action is handled; any other action returns without reading extras.
        if (!e_2.a(intent.getAction(), "com.altetro.cipher.LOCATION_ACTIVITY_TRANSITIONS"))
            return;
        if (!intent.hasExtra("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT"))
            return;
        // Unmarshal the transition result from the extra's bytes.
        D1.e_2 result;
        if (!intent.hasExtra("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")) {
            result = null;
        } else {
            Parcelable.Creator<D1.e_2> creator = D1.e_2.CREATOR;
            byte[] bytes = intent.getByteArrayExtra("com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
            q1.b_2 parcelable;
            if (bytes == null) {
                parcelable = null;
            } else {
                u_2.f(creator);
                Parcel parcel = Parcel.obtain();
                // The extra holds raw parcel bytes that are unmarshalled into a fresh Parcel
                // before decoding.
                parcel.unmarshall(bytes, 0, bytes.length);
                // unmarshall leaves the read position at the end, so without this reset
                // createFromParcel would read past the data.
                parcel.setDataPosition(0);
                parcelable = creator.createFromParcel(parcel);
                parcel.recycle();
            }
            result = (D1.e_2) parcelable;
        }
        if (result == null) return;

        // Maps Play-Services DetectedActivity codes to ArActivity; any code not listed here is
        // skipped rather than forwarded.
        for (D1.c_2 txn : (List<D1.c_2>) result.i) {
            LocationModePolicy.ArActivity arActivity = null;
            switch (txn.i) {
                case 3: arActivity = LocationModePolicy.ArActivity.STILL; break;
                case 0: arActivity = LocationModePolicy.ArActivity.IN_VEHICLE; break;
                case 1: arActivity = LocationModePolicy.ArActivity.ON_BICYCLE; break;
                case 2: arActivity = LocationModePolicy.ArActivity.ON_FOOT; break;
                case 7: arActivity = LocationModePolicy.ArActivity.WALKING; break;
                case 8: arActivity = LocationModePolicy.ArActivity.RUNNING; break;
                default: break;
            }
            if (arActivity == null) continue;
            // The second argument is true only when j equals 0.
            LocationService.Companion.onTransition(arActivity, txn.j == 0);
        }
    }

    public static final class Companion {
    }
}
