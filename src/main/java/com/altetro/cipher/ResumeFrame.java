package com.altetro.cipher;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The frame saved at the last pause, shown over the content while the web layer starts. */
public final class ResumeFrame {
  /** Writes the frame off the main thread (MainActivity.onPause). */
  public static final ExecutorService executor = Executors.newSingleThreadExecutor();

  /** The frame is removed by uiReady, or by this timeout. */
  static final long TIMEOUT_MS = 3_000L;

  private ResumeFrame() {}

  /** Shows cache/resume-frame.jpg over the content, once; nothing when there is no frame. */
  public static void showResumeFrame(Activity activity) {
    ViewGroup root = activity.findViewById(android.R.id.content);
    if (root == null || root.findViewById(R.id.cipher_resume_frame) != null) return;
    File file = new File(activity.getCacheDir(), "resume-frame.jpg");
    Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    if (bitmap == null) return;
    ImageView frame = new ImageView(activity);
    frame.setId(R.id.cipher_resume_frame);
    frame.setScaleType(ImageView.ScaleType.FIT_XY);
    frame.setImageBitmap(bitmap);
    root.addView(frame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));
    frame.postDelayed(new ActionRunnable(4, activity), TIMEOUT_MS);
  }
}
