package com.altetro.cipher;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** In-memory viewer claims as {key: timestamp}. */
public final class ViewerLedger {

  /**
   * Public, so callers can read and change claims without going through prune.
   */
  public final HashMap<String, Long> entries = new HashMap<>();

  /** Drops claims stamped at or before [cutoff]; returns whether any claim remains. */
  public final boolean prune(long cutoff) {
    ExpiredClaimMatcher expired = new ExpiredClaimMatcher(cutoff);
    // Removing through the iterator avoids ConcurrentModificationException during the walk.
    Iterator<Map.Entry<String, Long>> iterator = entries.entrySet().iterator();
    while (iterator.hasNext()) {
      if ((Boolean) expired.invoke(iterator.next())) {
        iterator.remove();
      }
    }
    // Example: {a:5, b:9} with cutoff 5 leaves {b:9} and returns true.
    return !entries.isEmpty();
  }

  /** Whether any claim is still live at [nowMs]; expired claims are dropped on the way. */
  public final boolean isViewed(long nowMs) {
    return prune(nowMs);
  }
}
