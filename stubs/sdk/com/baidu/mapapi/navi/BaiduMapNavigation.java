// Stand-in for the Baidu Map SDK 2.x navigation: hands navigation to the Baidu Maps app if installed, else to a browser intent (the URL is never fetched here).
package com.baidu.mapapi.navi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.Locale;

public class BaiduMapNavigation {
	private static final String MAP_APP_PACKAGE = "com.baidu.BaiduMap";

	public static void openBaiduMapNavi(NaviPara para, Context context) throws BaiduMapAppNotSupportNaviException {
		try {
			context.getPackageManager().getPackageInfo(MAP_APP_PACKAGE, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new BaiduMapAppNotSupportNaviException("百度地图app未安装");
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("baidumap://map/direction?" + query(para)));
		intent.setPackage(MAP_APP_PACKAGE);
		view(context, intent);
	}

	public static void openWebBaiduMapNavi(NaviPara para, Context context) {
		view(context, new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://api.map.baidu.com/direction?" + query(para) + "&output=html")));
	}

	public static void GetLatestBaiduMapApp(Context context) {
		view(context, new Intent(Intent.ACTION_VIEW, Uri.parse("http://map.baidu.com/zt/client/index/")));
	}

	private static String query(NaviPara para) {
		return "origin=" + place(para.startPoint, para.startName, "起点")
				+ "&destination=" + place(para.endPoint, para.endName, "终点") + "&mode=driving";
	}

	private static String place(GeoPoint point, String name, String defaultName) {
		String label = Uri.encode(name == null || name.length() == 0 ? defaultName : name);
		if (point == null) {
			return label;
		}
		return String.format(Locale.US, "latlng:%.6f,%.6f|name:%s",
				point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, label);
	}

	private static void view(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
