package com.pelvevan.android.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.content.FileProvider;

import com.pelvevan.android.contact.ContactDatabaseHelper;
import com.pelvevan.android.contact.DatabaseManager;
import com.pelvevan.android.util.PrefsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;

import butterknife.internal.DebouncingOnClickListener;

/**
 * The host's part of an app start that Robolectric leaves out: Android creates every content
 * provider the manifest declares before the app runs (the Facebook SDK and the Firebase stand-in
 * initialise themselves that way, the stand-in making the device token), then runs the services
 * that this start queued, in a new process, whose static state starts empty. Robolectric
 * runs every test in one JVM, so the statics that outlive a test are reset here.
 */
public final class Host {
    private Host() {
    }

    @SuppressWarnings("unchecked")
    public static void installProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Work an earlier test left on its own threads (the contact copy, the list loads) ends
        // first, so that it can't reopen the shared database after the reset below.
        Await.until(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread ->
                thread.getKey() != Thread.currentThread() && Arrays.stream(thread.getValue())
                        .anyMatch(frame -> frame.getClassName().startsWith("com.pelvevan.android."))), 10000);
        resetStatic(FileProvider.class, "sCache", new HashMap<>());
        resetStatic(DebouncingOnClickListener.class, "enabled", true);
        resetStatic(PrefsManager.class, "instance", null);
        resetStatic(ContactDatabaseHelper.class, "instance", null);
        resetStatic(DatabaseManager.class, "instance", null);
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(info.name)).create(info);
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            ResolveInfo service = app.getPackageManager().resolveService(started, 0);
            if (service != null) {
                Robolectric.buildService((Class<? extends Service>) Class.forName(service.serviceInfo.name), started)
                        .create().startCommand(0, 1);
            }
        }
    }

    private static void resetStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
