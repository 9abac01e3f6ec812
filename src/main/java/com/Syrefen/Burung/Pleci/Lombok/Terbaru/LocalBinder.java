/*
 * Wraps a bound service in a binder for clients in the same process.
 */
package com.Syrefen.Burung.Pleci.Lombok.Terbaru;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself; clients in this process cast serviceRef.get().
 */
public class LocalBinder<T> extends Binder {
	/**
	 * Weak, so a client that holds the binder does not keep the service object alive; get()
	 * returns null once it is gone.
	 */
	public final WeakReference<T> serviceRef;

	public LocalBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
