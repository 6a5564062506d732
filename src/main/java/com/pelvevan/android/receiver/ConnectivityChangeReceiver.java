/*
 * Checks connectivity whenever this receiver gets a broadcast. When no network is available, it
 * stops a running contact restore, or else a running contact backup, and tells the user with a
 * toast. While the network is up, nothing happens.
 */
package com.pelvevan.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.pelvevan.android.service.ContactBackupService;
import com.pelvevan.android.service.RestoreContactService;
import com.pelvevan.android.util.NetworkUtils;
import com.pelvevan.android.util.ServiceUtils;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private String tag = ConnectivityChangeReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        if(!NetworkUtils.isNetworkAvailable(context)) {
            Log.e(tag, "No internet stop backup or restore if running");
            // Restore is checked first. If both services are running, only the restore is stopped
            // here and the backup keeps going.
            if(ServiceUtils.isServiceRunning(context, RestoreContactService.class)) {
                RestoreContactService.stopRestore(context);
                Toast.makeText(context, "Contact restore has failed due to network error",Toast.LENGTH_SHORT).show();
            } else if(ServiceUtils.isServiceRunning(context, ContactBackupService.class)) {
                ContactBackupService.stop(context);
                Toast.makeText(context, "Contact backup has failed due to network error",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
