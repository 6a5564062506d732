package com.pelvevan.android.base;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.pelvevan.android.api.OkHttpClientFactory;
import com.pelvevan.android.receiver.ConnectivityChangeReceiver;
import com.pelvevan.android.service.ContactChangeObserverService;

import okhttp3.OkHttpClient;

/**
 * The application class named in the manifest. It holds the one OkHttpClient that every Retrofit
 * service shares.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;

    private OkHttpClient httpClient;

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Connectivity changes reach only receivers registered at run time (API 24+), so the one
        // that stops a running backup or restore on network loss lives as long as the app.
        registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Built on first use, then shared.
     */
    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = OkHttpClientFactory.createOkHttpClient(this);
        }
        return httpClient;
    }

    /**
     * Starts watching the device contacts. HomeActivity calls it when it is created, and
     * RestoreContactService when a restore has ended.
     */
    public void onPreInit() {
        ContactChangeObserverService.start(this);
    }

    /**
     * Stops watching the device contacts, so that a restore, which deletes and re-inserts every
     * contact, is not taken for user edits. Called when HomeActivity is destroyed and when a
     * restore starts.
     */
    public void onPostInit() {
        stopService(new Intent(this, ContactChangeObserverService.class));
    }
}
