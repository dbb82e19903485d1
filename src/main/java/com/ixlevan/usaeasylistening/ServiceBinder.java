package com.ixlevan.usaeasylistening;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a local service: hands the bound client the service itself.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
