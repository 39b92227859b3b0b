/*
 * Holds only a weak reference to its service, so a bound client's binder never keeps the service
 * alive on its own.
 */
package com.mivorio.dev452380.app474854;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of AudioService and AudioCacheService. Clients take the service from service.get(),
 * which is null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
