// Stand-in for the Baidu Map SDK 2.x: the map engine manager. There is no engine and no key server
// here, so init records its arguments and reports the key as not authorised.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	/** Reported through MKGeneralListener.onGetPermissionState: the key could not be authorised. */
	public static final int PERMISSION_NOT_AUTHORISED = 300;

	private final Context context;
	private String key;
	private MKGeneralListener listener;

	public BMapManager(Context context) {
		this.context = context;
	}

	public boolean init(String key, MKGeneralListener listener) {
		this.key = key;
		this.listener = listener;
		if (listener != null) {
			// The listener is called inside init, before init returns. The real manager checks the
			// key over the network and reports the result later.
			listener.onGetPermissionState(PERMISSION_NOT_AUTHORISED);
		}
		return true;
	}
}
