/*
 * Keeps the service a binder hands to clients in a weak reference, so holding the binder does not
 * keep the service reachable.
 */
package com.qualavio.forlifeg.berenk;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The system can keep a binder alive after the service is
 * destroyed, so the service is held weakly and get() may return null.
 */
public class ServiceBinder<T> extends Binder {

	final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<>(service);
	}
}
