/*
 * Wraps a service in a binder for binding within the process. Clients call reference.get() and
 * must handle null once the service is gone.
 */
package com.evretec.churchbells.sounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service within this process. The reference is weak so a client that
 * outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> reference;

	public ServiceBinder(T service) {
		reference = new WeakReference<>(service);
	}
}
