package com.altetro.cipher;

import android.content.Context;

import java.util.Set;

/** Posts and dismisses conversation notifications on behalf of the web tier. */
public final class WebTray {

  /**
   * The constructor is private, so this is the only instance.
   */
  public static final WebTray INSTANCE = new WebTray();

  private WebTray() {}

  /**
   * Posts (or refreshes) the notification for [conversationId]; ignored for an empty id.
   */
  public static final void post(Context ctx, String conversationId, String title, String body, boolean silent) {
    // An empty id returns before the outstanding set or the tray is touched. A null id throws
    // NullPointerException.
    if (conversationId.length() == 0) return;
    // Record the conversation in the outstanding set before posting.
    Set<String> ids = PushService.Companion.loadOutstanding(ctx);
    // The ids form a Set, so posting the same conversation again records it only once.
    ids.add(conversationId);
    PushService.Companion.saveOutstanding(ctx, ids);
    // The timestamp is taken at post time, and the title fills two fields.
    PlannedNotify planned = new PlannedNotify(
      conversationId,
      title,
      body,
      System.currentTimeMillis(),
      silent,
      true,
      title
    );
    HybridNotifications.postMessageNotification(ctx, planned);
  }

  /**
   * Clears the notification for [conversationId]; ignored for an empty id.
   */
  public static final void dismiss(Context ctx, String conversationId) {
    if (conversationId.length() == 0) return;
    PushService.Companion.dismissConversation(ctx, conversationId);
  }
}
