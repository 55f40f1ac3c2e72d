// Stand-in for the Baidu Map SDK 2.x: holds the map's centre and zoom level.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private static final float MIN_ZOOM = 3;
	private static final float MAX_ZOOM = 19;

	private final MapView mapView;
	private volatile GeoPoint center = new GeoPoint(39915000, 116404000);
	private volatile float zoom = 12;
	private volatile boolean clickEnabled = true;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void enableClick(boolean enable) {
		clickEnabled = enable;
	}

	public float setZoom(float level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		mapView.refresh();
		return zoom;
	}

	public void setCenter(GeoPoint point) {
		if (point != null) {
			center = point;
			mapView.refresh();
		}
	}

	/** There is no animation: the map jumps to the point. */
	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	/** Picks the largest zoom at which the span fits in the view; nothing changes before layout. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		int w = mapView.getWidth();
		int h = mapView.getHeight();
		if (w <= 0 || h <= 0) {
			return;
		}
		double pxPerDegree = Double.MAX_VALUE;
		if (lonSpanE6 > 0) {
			pxPerDegree = w / (lonSpanE6 / 1E6);
		}
		if (latSpanE6 > 0) {
			pxPerDegree = Math.min(pxPerDegree, h / (latSpanE6 / 1E6));
		}
		if (pxPerDegree == Double.MAX_VALUE) {
			return;
		}
		setZoom((float) Math.floor(Math.log(pxPerDegree * 360 / 256) / Math.log(2)));
	}

	GeoPoint getCenter() {
		return center;
	}

	float getZoom() {
		return zoom;
	}

	boolean isClickEnabled() {
		return clickEnabled;
	}
}
