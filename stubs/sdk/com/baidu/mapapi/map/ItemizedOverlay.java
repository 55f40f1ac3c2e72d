// Stand-in for the Baidu Map SDK 2.x: a list of markers; MapView routes a tap on one to onTap(index).
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	/** Hit box side used for a marker drawable without an intrinsic size. */
	private static final int DEFAULT_BOX = 40;

	private final Drawable defaultMarker;
	// Items are added on worker threads and read on the main thread.
	private final List<Item> items = new CopyOnWriteArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.defaultMarker = defaultMarker;
	}

	public void addItem(List<Item> list) {
		items.addAll(list);
	}

	public void addItem(Item item) {
		items.add(item);
	}

	public Item getItem(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public boolean removeAll() {
		items.clear();
		return true;
	}

	/** Called by MapView when the marker at index is tapped; true when handled. */
	protected boolean onTap(int index) {
		return false;
	}

	Drawable markerOf(int index) {
		Drawable marker = items.get(index).getMarker();
		return marker != null ? marker : defaultMarker;
	}

	/** The marker's box on screen, centred on the item's projected point. */
	Rect boundsOf(int index, Projection projection) {
		Point p = projection.toPixels(items.get(index).getPoint(), null);
		Drawable marker = markerOf(index);
		int w = marker != null && marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : DEFAULT_BOX;
		int h = marker != null && marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : DEFAULT_BOX;
		return new Rect(p.x - w / 2, p.y - h / 2, p.x - w / 2 + w, p.y - h / 2 + h);
	}

	@Override
	void draw(Canvas canvas, Projection projection) {
		for (int i = 0; i < items.size(); i++) {
			Drawable marker = markerOf(i);
			if (marker != null) {
				marker.setBounds(boundsOf(i, projection));
				marker.draw(canvas);
			}
		}
	}
}
