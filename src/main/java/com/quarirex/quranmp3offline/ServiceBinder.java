/*
 * Bound screens read serviceRef.get() to reach the service instance.
 */
package com.quarirex.quranmp3offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The Binder a local service returns from onBind: it hands the bound screen the service itself. */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak, so the binder does not keep the service alive; get() may return null once the service
     * is gone.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
