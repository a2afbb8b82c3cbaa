/*
 * Hands a bound client its service through a weak reference, keeping the service collectable.
 */
package com.dalvito.simonandgarfunkel;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class LocalBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;
    
    public LocalBinder(T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
