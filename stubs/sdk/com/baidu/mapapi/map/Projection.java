// Stand-in for the Baidu Map SDK 2.x: linear projection around the map centre, 256 px per 360 degrees at zoom 0.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	private double pixelsPerE6() {
		return 256 * Math.pow(2, mapView.getController().getZoom()) / 360E6;
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint c = mapView.getController().getCenter();
		double scale = pixelsPerE6();
		out.x = (int) Math.round(mapView.getWidth() / 2.0 + (point.getLongitudeE6() - c.getLongitudeE6()) * scale);
		out.y = (int) Math.round(mapView.getHeight() / 2.0 - (point.getLatitudeE6() - c.getLatitudeE6()) * scale);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint c = mapView.getController().getCenter();
		double scale = pixelsPerE6();
		int lat = (int) Math.round(c.getLatitudeE6() - (y - mapView.getHeight() / 2.0) / scale);
		int lon = (int) Math.round(c.getLongitudeE6() + (x - mapView.getWidth() / 2.0) / scale);
		return new GeoPoint(lat, lon);
	}
}
