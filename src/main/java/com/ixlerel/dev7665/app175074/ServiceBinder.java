package com.ixlerel.dev7665.app175074;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so get() may
 * yield null once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * Weak, so a bound client does not keep the service from being collected.
     */
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        this.reference = new WeakReference<>(service);
    }
}
