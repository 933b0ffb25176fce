package com.cyrevik.Adel_Ryyan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the service that returned it. The reference is weak, so a
 * client that keeps the binder does not keep a destroyed service alive.
 *
 * @param <T> The service class
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
