package com.norretia.chrisbrown.popular;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Binder that hands a bound service back to the component that bound it. */
public class ServiceBinder<T> extends Binder {

    /**
     * Weak, so the binder doesn't keep a destroyed service alive. get() can return null.
     */
    public final WeakReference<T> service;

    public ServiceBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
