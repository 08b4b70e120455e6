package com.valneren.audiobible.holybible.hyby;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a local service hands to its clients: a weak reference to itself, so that a client
 * holding the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<S> extends Binder {

    public final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
