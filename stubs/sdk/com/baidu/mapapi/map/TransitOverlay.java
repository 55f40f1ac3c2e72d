// Stand-in for the Baidu Map SDK 2.x: overlay drawing a transit plan as a line.
package com.baidu.mapapi.map;

import android.app.Activity;
import android.graphics.Canvas;

import com.baidu.mapapi.search.MKTransitRoutePlan;

public class TransitOverlay extends Overlay {
	private MKTransitRoutePlan plan;

	public TransitOverlay(Activity activity, MapView mapView) {
	}

	public void setData(MKTransitRoutePlan plan) {
		this.plan = plan;
	}

	public int getLatSpanE6() {
		return plan == null ? 0 : Math.abs(plan.getEnd().getLatitudeE6() - plan.getStart().getLatitudeE6());
	}

	public int getLonSpanE6() {
		return plan == null ? 0 : Math.abs(plan.getEnd().getLongitudeE6() - plan.getStart().getLongitudeE6());
	}

	@Override
	void draw(Canvas canvas, Projection projection) {
		if (plan != null) {
			drawLine(canvas, projection, plan.getStart(), plan.getEnd(), 0xFF00897B);
		}
	}
}
