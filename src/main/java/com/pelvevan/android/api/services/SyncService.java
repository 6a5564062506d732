/*
 * Declares a service interface that has no endpoint methods.
 */
package com.pelvevan.android.api.services;

public interface SyncService {
}
