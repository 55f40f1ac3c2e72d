// Stand-in for the Baidu Map SDK 2.x: overlay drawing the user's position as a dot.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MyLocationOverlay extends Overlay {
	private LocationData data;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	public LocationData getData() {
		return data;
	}

	@Override
	void draw(Canvas canvas, Projection projection) {
		if (data == null) {
			return;
		}
		Point p = projection.toPixels(new GeoPoint((int) (data.latitude * 1E6), (int) (data.longitude * 1E6)), null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFF1E88E5);
		canvas.drawCircle(p.x, p.y, 12, paint);
	}
}
