// Stand-in for the Baidu Map SDK 2.x: overlay drawing a route (or, through TransitOverlay, a transit plan) as a line.
package com.baidu.mapapi.map;

import android.app.Activity;
import android.graphics.Canvas;

import com.baidu.mapapi.search.MKRoute;

public class RouteOverlay extends Overlay {
	private MKRoute route;

	public RouteOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKRoute route) {
		this.route = route;
	}

	public int getLatSpanE6() {
		return route == null ? 0 : Math.abs(route.getEnd().getLatitudeE6() - route.getStart().getLatitudeE6());
	}

	public int getLonSpanE6() {
		return route == null ? 0 : Math.abs(route.getEnd().getLongitudeE6() - route.getStart().getLongitudeE6());
	}

	@Override
	void draw(Canvas canvas, Projection projection) {
		if (route != null) {
			drawLine(canvas, projection, route.getStart(), route.getEnd(), 0xFF3949AB);
		}
	}
}
