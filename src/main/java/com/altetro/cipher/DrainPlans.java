package com.altetro.cipher;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Result of draining plans. [replaceAll] tells whether [plans] replace the whole list; [ok] / [reason]
 * describe the outcome; [retain] holds the retained conversation ids.
 */
public final class DrainPlans {
    public final boolean replaceAll;
    public final List<PlannedNotify> plans;
    public final boolean ok;
    public final String reason;
    public final boolean clearTrayOnRead;
    public final List<String> retain;

    /**
     * Bits of [mask] select defaults: 8 = no reason, 0x10 = clearTrayOnRead true, 0x20 = empty retain.
     */
    public DrainPlans(boolean replaceAll, List<PlannedNotify> plans, boolean ok, String reason, boolean clearTrayOnRead,
                      ArrayList<String> retain, int mask) {
        // The 0x20 bit replaces the passed retain with an empty list whatever value was given. Example:
        // mask 0x38 gives reason null, clearTrayOnRead true and an empty retain.
        List<String> retainList = (mask & 0x20) != 0 ? CollectionsKt.<String>emptyList() : retain;
        String reasonValue = (mask & 8) != 0 ? null : reason;
        boolean clearTray = (mask & 0x10) != 0 ? true : clearTrayOnRead;
        this.replaceAll = replaceAll;
        this.plans = plans;
        this.ok = ok;
        this.reason = reasonValue;
        this.clearTrayOnRead = clearTray;
        this.retain = retainList;
    }

    /**
     * plans and retain are dereferenced directly, so a null in either throws NullPointerException;
     * reason may be null.
     */
    @Override
    public final boolean equals(Object o) {
        if (this != o) {
            if (o instanceof DrainPlans) {
                DrainPlans other = (DrainPlans) o;
                if (replaceAll == other.replaceAll && plans.equals(other.plans) && ok == other.ok
                        && Intrinsics.areEqual(reason, other.reason) && clearTrayOnRead == other.clearTrayOnRead
                        && retain.equals(other.retain)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds each field with multiplier 31 in declaration order, matching the fields equals
        // compares. A null reason contributes 0.
        int i = Boolean.hashCode(replaceAll) * 31;
        int i1 = (plans.hashCode() + i) * 31;
        int i2 = (Boolean.hashCode(ok) + i1) * 31;
        String reason = this.reason;
        int i3 = (i2 + (reason == null ? 0 : reason.hashCode())) * 31;
        int i4 = (Boolean.hashCode(clearTrayOnRead) + i3) * 31;
        return retain.hashCode() + i4;
    }

    @Override
    public final String toString() {
        return "DrainPlans(replaceAll=" + replaceAll + ", plans=" + plans + ", ok=" + ok + ", reason=" + reason
                + ", clearTrayOnRead=" + clearTrayOnRead + ", retain=" + retain + ")";
    }
}
