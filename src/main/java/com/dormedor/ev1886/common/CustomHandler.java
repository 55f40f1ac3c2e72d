/*
 * Handler that holds its target only through a WeakReference, exposed by getReference, so queued
 * messages do not keep that target reachable.
 */
package com.dormedor.ev1886.common;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class CustomHandler<T> extends Handler {
	private WeakReference<T> mOuter;

	public CustomHandler(T t) {
		mOuter = new WeakReference<T>(t);
	}

	@Override
	public void handleMessage(Message msg) {
		mOuter.get();
	}

	public WeakReference<T> getReference() {
		return mOuter;
	}

}
