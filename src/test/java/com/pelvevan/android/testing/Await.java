package com.pelvevan.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Runs posted main-thread work until a condition holds, bounded in time. */
public final class Await {
    private Await() {
    }

    /**
     * The next started service that is, or resolves through the manifest to, the given class
     * (others started meanwhile are passed over), or null after timeoutMs.
     */
    public static Intent startedService(Class<?> service, long timeoutMs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return until(() -> {
            for (Intent next = shadowOf(app).getNextStartedService(); next != null;
                    next = shadowOf(app).getNextStartedService()) {
                ResolveInfo resolved = next.getComponent() == null ? app.getPackageManager().resolveService(next, 0) : null;
                String name = next.getComponent() != null ? next.getComponent().getClassName()
                        : resolved == null ? null : resolved.serviceInfo.name;
                if (service.getName().equals(name)) {
                    return next;
                }
            }
            return null;
        }, timeoutMs);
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
