/*
 * Binder whose only content is a weak reference to the service it was created with.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service. The reference is weak, so a client that outlives
 * the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * get() returns null once the service has been garbage-collected, so clients must check.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
