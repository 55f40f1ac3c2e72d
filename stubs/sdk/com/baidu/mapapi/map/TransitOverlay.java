// Stand-in for the Baidu Map SDK 2.x: overlay drawing a transit plan as a line, as RouteOverlay does a route.
package com.baidu.mapapi.map;

import android.app.Activity;

import com.baidu.mapapi.search.MKTransitRoutePlan;

public class TransitOverlay extends RouteOverlay {

	public TransitOverlay(Activity activity, MapView mapView) {
		super(activity, mapView);
	}

	public void setData(MKTransitRoutePlan plan) {
		super.setData(plan);
	}
}
