/*
 * Tests the map tab's station markers and what happens when a station is tapped. startMap launches
 * the app and waits for the first location fix to load its city's twelve stations into the static
 * MapNaviActivity.mMapView. Taps are sent as touch events at the pixel the map projection gives
 * for a point. The resulting info panel, popup, detail intent and navigation dialogs are then
 * checked. markers asserts that there is never more than one station overlay, so a duplicated
 * overlay fails any test that reads it.
 */
package com.dormedor.ev1886.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.dormedor.ev1886.MainActivity;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J5, J6: the map tab's station markers and a tapped station. */
public class MapNaviTest extends AppTest {
	/**
	 * FIX is the location fix the app gets in tests. STATION1 is where station 1 sits, the target
	 * of the taps.
	 */
	static final GeoPoint FIX = new GeoPoint(39915000, 116404000);
	static final GeoPoint STATION1 = new GeoPoint(39914200, 116410500);

	/** Starts the app and waits for the map tab's markers of the fix's city (北京市, 12 stations). */
	static MapNaviActivity startMap() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final MapNaviActivity map = (MapNaviActivity) main.getLocalActivityManager().getCurrentActivity();
		// markers() is null until the station overlay exists, so it is checked before its size.
		waitFor("station markers", () -> markers() != null && markers().size() == 12);
		return map;
	}

	static MarkerOverlay markers() {
		MarkerOverlay found = null;
		for (Overlay o : MapNaviActivity.mMapView.getOverlays()) {
			if (o instanceof MarkerOverlay) {
				// A second MarkerOverlay fails this assertion the moment it is seen.
				assertTrue("one station overlay", found == null);
				found = (MarkerOverlay) o;
			}
		}
		return found;
	}

	static void tap(GeoPoint point) {
		MapView v = MapNaviActivity.mMapView;
		// The projection turns the point into view pixels. A down and an up at the same spot and
		// time make a tap.
		Point p = v.getProjection().toPixels(point, null);
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0));
		waitFor("tap", () -> true);
	}

	static boolean centredOn(GeoPoint point) {
		MapView v = MapNaviActivity.mMapView;
		Point p = v.getProjection().toPixels(point, null);
		// Within one pixel of the view's middle, which allows for the integer halving of odd
		// sizes, such as width 481 giving 240.
		return Math.abs(p.x - v.getWidth() / 2) <= 1 && Math.abs(p.y - v.getHeight() / 2) <= 1;
	}

	/**
	 * True while a MyLocationOverlay is attached to the map.
	 */
	static boolean located() {
		for (Overlay o : MapNaviActivity.mMapView.getOverlays()) {
			if (o instanceof MyLocationOverlay) {
				return true;
			}
		}
		return false;
	}

	/** J5: the fix's city gives code 1101; station 6 has no free stake and is the only yellow marker. */
	@Test
	public void j5MapTabMarksTheCitysStations() {
		final MapNaviActivity map = startMap();
		assertEquals("北京市", ((TextView) map.findViewById(R.id.txt_loc_city)).getText().toString());
		for (int i = 0; i < 12; i++) {
			// The resource each marker was made from. Index 5, station 6, has no free stake and is
			// the only one using the yellow marker.
			int marker = shadowOf(markers().getItem(i).getMarker()).getCreatedFromResId();
			assertEquals("station " + (i + 1), i == 5 ? R.mipmap.power_station_yellow : R.mipmap.power_station, marker);
		}
		assertTrue(located() && centredOn(FIX));

		// Moving the centre away first proves the location button re-centres the map. It does so
		// asynchronously, hence the wait.
		MapNaviActivity.mMapView.getController().setCenter(new GeoPoint(31236300, 121481700));
		map.findViewById(R.id.img_map_location).performClick();
		waitFor("map back on the fix", () -> centredOn(FIX));

		// Clearing removes the location overlay but keeps all 12 station markers.
		map.findViewById(R.id.img_map_clear).performClick();
		assertFalse(located());
		assertEquals(12, markers().size());
	}

	/** J6: a marker tap fills the popup and the info panel; 详情 opens the station; empty map hides it. */
	@Test
	public void j6MarkerTapShowsStationAndOpensDetail() {
		MapNaviActivity map = startMap();
		tap(STATION1);
		View info = map.findViewById(R.id.ll_park_info);
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals("天安门东充电站", ((TextView) map.findViewById(R.id.txt_park_name)).getText().toString());
		// The popup is the map view's first child, added by the marker tap.
		View popup = MapNaviActivity.mMapView.getChildAt(0);
		assertEquals("充电桩总数：4", ((TextView) popup.findViewById(R.id.station_chargepole_num)).getText().toString());
		assertEquals("空闲桩数量：3", ((TextView) popup.findViewById(R.id.station_charge_num)).getText().toString());
		assertEquals("地　址：北京市东城区东长安街1号", ((TextView) popup.findViewById(R.id.station_addr)).getText().toString());

		map.findViewById(R.id.station_map_charge).performClick();
		Intent detail = nextStarted(map);
		assertEquals(StationDetailActivity.class.getName(), detail.getComponent().getClassName());
		Bundle b = detail.getBundleExtra("bundle");
		assertEquals("1", b.getString("id"));
		assertEquals("天安门东充电站", b.getString("sname"));
		// The distance to the station from FIX is passed as display text, in whole metres.
		assertEquals("距　离：561米", b.getString("distance"));

		// A tap away from every station hides the info panel.
		tap(new GeoPoint(39960000, 116370000));
		assertEquals(View.GONE, info.getVisibility());
	}

	/** J6: the navigation chooser: no Baidu app offers the download, web navigation opens the browser, cancel closes. */
	@Test
	public void j6NavigationChooser() {
		MapNaviActivity map = startMap();
		tap(STATION1);
		map.findViewById(R.id.station_map_nav).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		// The Baidu map app is absent here, so choosing it closes the chooser and shows the
		// install prompt.
		chooser.findViewById(R.id.nav_style_baidu).performClick();
		AlertDialog notInstalled = (AlertDialog) ShadowDialog.getLatestDialog();
		assertFalse(chooser.isShowing());
		assertEquals("您尚未安装百度地图app或app版本过低，点击确认安装？",
				shadowOf(notInstalled).getMessage().toString());
		notInstalled.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming opens the client download page as a view intent.
		assertEquals("http://map.baidu.com/zt/client/index/", nextStarted(map).getDataString());

		map.findViewById(R.id.station_map_nav).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.nav_style_web).performClick();
		String web = nextStarted(map).getDataString();
		// The web route puts the origin FIX and the destination STATION1 in the URL as
		// latitude,longitude with six decimals.
		assertTrue(web, web.startsWith("http://api.map.baidu.com/direction?origin=latlng:39.915000,116.404000")
				&& web.contains("destination=latlng:39.914200,116.410500"));

		map.findViewById(R.id.station_map_nav).performClick();
		chooser = ShadowDialog.getLatestDialog();
		chooser.findViewById(R.id.nav_style_cancel).performClick();
		assertFalse(chooser.isShowing());
		// Cancel closes the chooser without starting any activity.
		assertTrue(shadowOf(map).peekNextStartedActivity() == null);
	}
}
