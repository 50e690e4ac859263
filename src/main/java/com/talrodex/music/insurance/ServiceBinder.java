/*
 * Holds the service in a WeakReference, so the binder a client keeps never keeps the service
 * itself alive.
 */
package com.talrodex.music.insurance;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service returns: it hands the client the service instance, held weakly. */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
