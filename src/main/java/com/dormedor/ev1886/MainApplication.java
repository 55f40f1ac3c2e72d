/*
 * Application subclass that, at process start, stores itself in a static instance and initialises
 * the BMapManager with strKey before any activity runs. Activities join mList through addActivity
 * and leave it through removeActivity, and exit finishes every registered one from a snapshot.
 * getInstance and the static getSharedPreferences need onCreate to have run first; before that,
 * getInstance returns null and the static getSharedPreferences throws NullPointerException.
 */
package com.dormedor.ev1886;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of open activities and owns the Baidu map manager.
 */
public class MainApplication extends Application {
	/** 百度地图 key：此处为占位文本，不是真实的 key */
	public static String strKey = "YOUR_BAIDU_MAP_KEY";

	/**
	 * Set in onCreate; static callers anywhere in the process read it.
	 */
	private static MainApplication instance;

	/**
	 * Registered activities in insertion order; addActivity keeps out duplicates, and exit empties
	 * it.
	 */
	public List<Activity> mList = new ArrayList<Activity>();
	public BMapManager mBMapManager = null;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		// 地图引擎须在任何 MapView 创建之前初始化
		mBMapManager = new BMapManager(this);
		mBMapManager.init(strKey, new MyGeneralListener());
	}

	public static MainApplication getInstance() {
		return instance;
	}

	public static SharedPreferences getSharedPreferences(String name) {
		return getInstance().getSharedPreferences(name, MODE_PRIVATE);
	}

	/**
	 * Registering the same activity twice leaves a single entry.
	 */
	public void addActivity(Activity activity) {
		if (!mList.contains(activity)) {
			mList.add(activity);
		}
	}

	/**
	 * backBtn and onDestroy both call this, so an activity no longer in the list is ignored.
	 */
	public void removeActivity(Activity activity) {
		mList.remove(activity);
	}

	/**
	 * 退出应用：结束所有已登记的 activity
	 */
	public void exit() {
		// A copy, because finishing may call removeActivity on the list.
		List<Activity> all = new ArrayList<Activity>(mList);
		// Cleared before finishing, so removeActivity calls made while the activities finish find
		// nothing to remove.
		mList.clear();
		for (Activity activity : all) {
			// Activities that are already finishing are skipped, so finish is not called on them a
			// second time.
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
	}

	/**
	 * 地图引擎的网络与授权状态
	 */
	public static class MyGeneralListener implements MKGeneralListener {

		/**
		 * Both callbacks only log the error code under the tag evcg.
		 */
		@Override
		public void onGetNetworkState(int iError) {
			Log.w("evcg", "百度地图网络状态错误：" + iError);
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.w("evcg", "百度地图授权状态错误：" + iError);
		}
	}
}
