package com.talrodex.music.insurance;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client the service itself; client and service run in the same process. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
