/*
 * Fakes a lost network and a list of running services, sends the connectivity broadcast, and
 * checks which service is stopped and which toast appears. The running() helper replaces the
 * ActivityManager's list of running services, so what the receiver finds running can be set before
 * each broadcast. With both the backup and restore services listed, only the restore is stopped;
 * once only the backup is listed, the backup is stopped.
 */
package com.pelvevan.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.pelvevan.android.service.ContactBackupService;
import com.pelvevan.android.service.RestoreContactService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Losing the network stops a running restore, or else a running backup, with its message. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest {

    /**
     * Each call replaces the whole list, so any class not passed counts as not running.
     */
    private void running(Application app, Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            // The component is built from the app's own package and the given service class.
            info.service = new ComponentName(app, service);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    @Test
    public void networkLossStopsTheRunningRestoreFirstThenTheBackup() {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network is the offline state the receiver must see before it stops
        // anything.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        // The app registers the receiver itself: the broadcast reaches it with no manifest entry.
        running(app, ContactBackupService.class, RestoreContactService.class);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // The restore is stopped although the backup is listed first, so the order of the list
        // does not decide.
        assertEquals(RestoreContactService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // No second stop: while a restore runs, the backup is left alone.
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals("Contact restore has failed due to network error", ShadowToast.getTextOfLatestToast());

        // Only the backup remains listed, as if the restore had ended.
        running(app, ContactBackupService.class);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(ContactBackupService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Contact backup has failed due to network error", ShadowToast.getTextOfLatestToast());
    }
}
