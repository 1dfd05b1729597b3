package com.altetro.cipher;

import U2.e_2;

/**
 * Same contract as PermissionResultCallback, used for the background prompt that requestBackground
 * waits on.
 */
final class BackgroundPermissionResultCallback extends U2.f_2 implements T2.l_2 {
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
    public final Object d(Object obj) {
        String p0 = (String)obj;
        e_2.e("result", p0);
        this.word[0] = p0;
        this.latch.countDown();
        return J2.f_2.c;
    }
}
