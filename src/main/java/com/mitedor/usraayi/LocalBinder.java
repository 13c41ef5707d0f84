package com.mitedor.usraayi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client that outlives the
 * service does not keep it alive; callers use service.get() and check for null.
 */
public class LocalBinder<T> extends Binder
{
    /**
     * Final, so a binder always points at the service it was made for.
     */
    public final WeakReference<T> service;

    public LocalBinder(T service)
    {
        this.service = new WeakReference<>(service);
    }
}
