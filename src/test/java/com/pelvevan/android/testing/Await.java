package com.pelvevan.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs posted main-thread work until a condition holds, bounded in time. */
public final class Await {
    private Await() {
    }

    public static <T> T until(Callable<T> value, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        T result = null;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(20);
        }
        return result;
    }
}
