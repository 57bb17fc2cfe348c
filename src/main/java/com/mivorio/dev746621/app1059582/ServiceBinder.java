package com.mivorio.dev746621.app1059582;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's local services. The reference is weak so that a binder the system
 * still holds does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
