// Stand-in for the Baidu location SDK (a device): fixes come from the System properties baidu.location.lat/lng/city and are delivered on the main thread.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
	private final Context context;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<BDLocationListener>();
	private LocationClientOption option;
	private volatile boolean started;

	private final Runnable deliver = new Runnable() {
		public void run() {
			if (!started) {
				return;
			}
			BDLocation fix = new BDLocation(
					Double.parseDouble(System.getProperty("baidu.location.lat", "39.915")),
					Double.parseDouble(System.getProperty("baidu.location.lng", "116.404")),
					System.getProperty("baidu.location.city", "北京市"));
			for (BDLocationListener l : listeners) {
				l.onReceiveLocation(fix);
			}
		}
	};

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/** Starts the client; fixes come only when asked for with requestLocation. */
	public void start() {
		started = true;
	}

	/** Asks for one fix, delivered on the main thread; 1 when the client is not started. */
	public int requestLocation() {
		if (!started) {
			return 1;
		}
		mainHandler.removeCallbacks(deliver);
		mainHandler.post(deliver);
		return 0;
	}

	public void stop() {
		started = false;
		mainHandler.removeCallbacks(deliver);
	}

	public boolean isStarted() {
		return started;
	}
}
