// Stand-in for the Baidu Map SDK 2.x: a plain view keeping overlays, centre and zoom; it draws markers and routes on a flat background and routes taps.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends FrameLayout {
	private static final String KEY_LAT = "standin.mapview.lat";
	private static final String KEY_LON = "standin.mapview.lon";
	private static final String KEY_ZOOM = "standin.mapview.zoom";

	// Changed from worker threads as well as the main thread.
	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private MKMapTouchListener touchListener;
	private boolean builtInZoomControls;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(0xFFEDE8DC);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	public void setBuiltInZoomControls(boolean on) {
		// Only recorded. No zoom buttons appear, unlike the real MapView, which shows its built-in
		// zoom controls when this is on.
		builtInZoomControls = on;
	}

	public void regMapTouchListner(MKMapTouchListener listener) {
		touchListener = listener;
	}

	/** Safe on any thread: the redraw is posted to the main thread. */
	public void refresh() {
		postInvalidate();
	}

	/** Nothing runs in the background, so there is nothing to pause. */
	public void onPause() {
	}

	public void onResume() {
		refresh();
	}

	public void destroy() {
		overlays.clear();
		touchListener = null;
	}

	public void onSaveInstanceState(Bundle state) {
		GeoPoint c = controller.getCenter();
		state.putInt(KEY_LAT, c.getLatitudeE6());
		state.putInt(KEY_LON, c.getLongitudeE6());
		state.putFloat(KEY_ZOOM, controller.getZoom());
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state != null && state.containsKey(KEY_LAT)) {
			controller.setCenter(new GeoPoint(state.getInt(KEY_LAT), state.getInt(KEY_LON)));
			controller.setZoom(state.getFloat(KEY_ZOOM));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, projection);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			tap((int) event.getX(), (int) event.getY());
		}
		// Every touch is consumed, and only the lifting of a finger is acted on. There is no
		// panning or pinch zoom as in the real MapView.
		return true;
	}

	/** The topmost marker box holding the point gets onTap; a tap on no marker goes to onMapClick. */
	private void tap(int x, int y) {
		if (!controller.isClickEnabled()) {
			return;
		}
		Overlay[] snapshot = overlays.toArray(new Overlay[0]);
		for (int o = snapshot.length - 1; o >= 0; o--) {
			Overlay overlay = snapshot[o];
			if (overlay instanceof ItemizedOverlay) {
				ItemizedOverlay<?> items = (ItemizedOverlay<?>) overlay;
				for (int i = items.size() - 1; i >= 0; i--) {
					if (items.boundsOf(i, projection).contains(x, y) && items.onTap(i)) {
						return;
					}
				}
			}
		}
		if (touchListener != null) {
			// Only onMapClick is ever called. Unlike the real MapView, this one never calls
			// onMapDoubleClick or onMapLongClick.
			touchListener.onMapClick(projection.fromPixels(x, y));
		}
	}
}
