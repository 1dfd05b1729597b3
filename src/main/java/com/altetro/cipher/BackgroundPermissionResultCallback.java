/*
 * Completes a background-location permission wait: invoke stores the result word in slot zero of
 * the caller's one-element array and then counts down the caller's latch, so the thread blocked on
 * that latch can read the word once await returns.
 */
package com.altetro.cipher;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class BackgroundPermissionResultCallback extends Lambda implements Function1 {
    public final String[] word;
    public final java.util.concurrent.CountDownLatch latch;
    public BackgroundPermissionResultCallback(
        String[] word,
        java.util.concurrent.CountDownLatch latch
    ) {
        super(1);
        this.word = word;
        this.latch = latch;
    }
    @Override
    public final Object invoke(Object obj) {
        String result = (String) obj;
        Intrinsics.checkNotNullParameter(result, "result");
        this.word[0] = result;
        this.latch.countDown();
        return Unit.INSTANCE;
    }
}
