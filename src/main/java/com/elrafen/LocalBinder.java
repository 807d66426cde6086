package com.elrafen;

import android.os.Binder;

// The binder that a local service returns from onBind: it hands the service to a bound client.
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder (T service) {
        this.service = service;
    }

    /**
     * Hands over the service object itself, so this only works for a client in the service's own
     * process.
     */
    public T getService () {
        return service;
    }
}
