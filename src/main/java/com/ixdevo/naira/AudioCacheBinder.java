/*
 * Wraps a service instance so that a client in the same process can call getService after binding.
 */
package com.ixdevo.naira;

import android.os.Binder;

/**
 * Hands the bound service itself to a client in the same process.
 */
class AudioCacheBinder<T> extends Binder {

    private final T service;

    AudioCacheBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
