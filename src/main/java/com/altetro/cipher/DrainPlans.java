package com.altetro.cipher;

import U2.e_2;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of draining plans. [replaceAll] tells whether [plans] replace the whole list; [ok] / [reason]
 * describe the outcome; [retain] holds the plans that are kept.
 */
public final class DrainPlans {
    public final boolean replaceAll;
    /**
     * Typed Object, though the constructor only accepts a List.
     */
    public final Object plans;
    public final boolean ok;
    public final String reason;
    public final boolean clearTrayOnRead;
    public final List retain;

    /**
     * Bits of [mask] select defaults: 8 = no reason, 0x10 = clearTrayOnRead true, 0x20 = empty retain.
     */
    public DrainPlans(boolean replaceAll, List plans, boolean ok, String reason, boolean clearTrayOnRead,
                      ArrayList retain, int mask) {
        // The 0x20 bit replaces the passed retain with K2.p_2.i whatever value was given. Example:
        // mask 0x38 gives reason null, clearTrayOnRead true and retain K2.p_2.i.
        List retainList = (mask & 0x20) != 0 ? K2.p_2.i : retain;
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
                        && e_2.a(reason, other.reason) && clearTrayOnRead == other.clearTrayOnRead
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
