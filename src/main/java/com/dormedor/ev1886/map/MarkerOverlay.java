/*
 * Baidu ItemizedOverlay that reacts to a marker tap: it lazily inflates one shared popup view,
 * lets the listener fill it, then places it above the tapped marker inside the MapView.
 * setLayoutId must be called before the first tap, because the layout id is read only then. The
 * same popup moves from marker to marker, and each tap detaches it from its old place before
 * adding it again.
 */
package com.dormedor.ev1886.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;

/**
 * 站点标注层：a tap on a marker shows the popup layout above it and hands it to the listener.
 * The constructor and setters may run on a worker thread, so the popup is only inflated on the
 * first tap (UI thread).
 */
public class MarkerOverlay extends ItemizedOverlay<OverlayItem> {
	private Context context;
	private Drawable defaultMarker;
	private MapView mapView;
	/**
	 * Read only on the first tap; later changes have no effect, because the inflated popup is
	 * kept.
	 */
	private int layoutId;
	/**
	 * One popup view, reused for every marker.
	 */
	private View popupView;
	private OnTapListener onTapListener;

	public interface OnTapListener {
		void onTap(int index, View popupView);
	}

	public MarkerOverlay(Context context, Drawable defaultMarker, MapView mapView) {
		super(defaultMarker, mapView);
		this.context = context;
		this.defaultMarker = defaultMarker;
		this.mapView = mapView;
	}

	public void setLayoutId(int layoutResId) {
		this.layoutId = layoutResId;
	}

	public void setOnTapListener(OnTapListener listener) {
		this.onTapListener = listener;
	}

	@Override
	protected boolean onTap(int index) {
		if (popupView == null) {
			popupView = LayoutInflater.from(context).inflate(layoutId, null);
		}
		// The listener fills the texts first, so the popup is measured with its content.
		if (onTapListener != null) {
			onTapListener.onTap(index, popupView);
		}
		// A view can have only one parent, so addView would throw if the popup were still attached
		// from an earlier tap.
		if (popupView.getParent() != null) {
			((ViewGroup) popupView.getParent()).removeView(popupView);
		}
		OverlayItem item = getItem(index);
		Point point = mapView.getProjection().toPixels(item.getPoint(), new Point());
		Drawable marker = item.getMarker() != null ? item.getMarker() : defaultMarker;
		// A negative intrinsic height, as reported by drawables with no fixed size, counts as 0.
		int markerHeight = marker == null ? 0 : Math.max(marker.getIntrinsicHeight(), 0);
		// UNSPECIFIED lets the popup take its natural size, so the measured width and height are
		// valid before any layout pass.
		popupView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.LEFT);
		// Centred horizontally; for example, a marker at x 300 with a popup 200 wide gives
		// leftMargin 200.
		lp.leftMargin = point.x - popupView.getMeasuredWidth() / 2;
		// The marker is drawn centred on its point; the popup sits on top of it.
		lp.topMargin = point.y - markerHeight / 2 - popupView.getMeasuredHeight();
		// Continuing the example, point y 500, marker height 40 and popup height 120 give
		// topMargin 360, so the popup's bottom meets the marker's top.
		mapView.addView(popupView, lp);
		// Returning true consumes the tap.
		return true;
	}
}
