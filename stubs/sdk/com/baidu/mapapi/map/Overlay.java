// Stand-in for the Baidu Map SDK 2.x: base of everything kept in MapView.getOverlays().
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Overlay {

	/** Draws this overlay on the map; the base draws nothing. */
	void draw(Canvas canvas, Projection projection) {
	}

	static void drawLine(Canvas canvas, Projection projection, GeoPoint from, GeoPoint to, int color) {
		if (from == null || to == null) {
			return;
		}
		Point a = projection.toPixels(from, null);
		Point b = projection.toPixels(to, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setStrokeWidth(6);
		canvas.drawLine(a.x, a.y, b.x, b.y, paint);
	}
}
