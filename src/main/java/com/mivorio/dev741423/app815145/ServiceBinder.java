/*
 * serviceRef.get() gives null once the service object has been garbage collected, so a holder of
 * the binder reads it through that check.
 */
package com.mivorio.dev741423.app815145;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; the reference is weak so that a client holding the
 * binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
