package com.altetro.cipher;

/** Matches ledger entries whose timestamp is at or before the cutoff. */
final class ExpiredClaimMatcher extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function1 {
    public final long cutoff;

    @Override
    public final Object invoke(Object obj) {
        java.util.Map.Entry entry = (java.util.Map.Entry) obj;
        Object value = entry.getValue();
        // The cutoff is inclusive, so a timestamp equal to it expires. A value that is not a
        // Number throws ClassCastException.
        return Boolean.valueOf(((Number) value).longValue() <= this.cutoff);
    }

    public ExpiredClaimMatcher(long cutoff) {
        super(1);
        this.cutoff = cutoff;
    }
}
