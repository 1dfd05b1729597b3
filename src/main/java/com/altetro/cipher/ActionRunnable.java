/*
 * Runs one deferred action chosen by an integer kind and casts a single untyped payload to the
 * type that kind expects. The two-argument constructor sets both fields. The one-argument
 * constructor fixes kind to 2 for a function applied to the running location service. Each branch
 * returns after its own work, so run performs at most one action.
 */
package com.altetro.cipher;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.tasks.CancellationTokenSource;

import huddle.CallState;

import kotlin.jvm.functions.Function1;

import java.lang.ref.Reference;
import java.util.Objects;

/** Runnable that performs one of several deferred actions, chosen by [kind]. */
public final class ActionRunnable implements Runnable {

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        String cid = (String) payload;
        Context ctx = HuddleCallController.Companion.getAppContext();
        // Declines only while the call still rings for this same conversation, so a call answered
        // or replaced in the meantime is left untouched.
        if (ctx != null && HuddleCallController.callState.value == CallState.Ringing
            && Objects.equals(HuddleCallController.callState.conversationId, cid)) {
          HuddleCallController.Companion.cancelCall(ctx, cid);
          HuddleCallController.Companion.dispatchAction("decline", cid);
        }
        return;
      }
      case 1: {
        CancellationTokenSource job = (CancellationTokenSource) payload;
        LocationService.cancelFreshFix(job);
        return;
      }
      case 2: {
        Function1 action = (Function1) payload;
        // A null or cleared reference means no service is running, and the action is then dropped.
        Reference<LocationService> liveRef = LocationService.running;
        if (liveRef != null) {
          LocationService live = liveRef.get();
          if (live != null) action.invoke(live);
        }
        return;
      }
      case 3: {
        PushDrainService svc = (PushDrainService) payload;
        Context ctx = svc.getApplicationContext();
        PushService.Companion.drainOutstanding(ctx, false);
        return;
      }
      default: {
        // Kinds outside 0 to 3 land here, so payload must be an Activity or the cast throws.
        Activity activity = (Activity) payload;
        ViewGroup root = activity.findViewById(android.R.id.content);
        if (root != null) {
          ImageView frame = root.findViewById(R.id.cipher_resume_frame);
          if (frame != null) root.removeView(frame);
        }
        return;
      }
    }
  }

  public final int kind;

  public final Object payload;

  public ActionRunnable(int kind, Object payload) {
    this.kind = kind;
    this.payload = payload;
  }

  /** Creates a runnable that applies [action] to the running LocationService, if any. */
  public ActionRunnable(Function1 action) {
    kind = 2;
    payload = action;
  }
}
