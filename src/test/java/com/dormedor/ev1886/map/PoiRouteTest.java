/*
 * Follows a route from the map's station panel. The test taps station 1 on the map view, presses
 * the route button and launches the PoiRouteActivity that this starts. It then switches the route
 * mode and checks that the chosen plan comes back to the map as a drawn overlay. A second path
 * changes the end through PoiSearchActivity and feeds that result back before asking for a walking
 * route. Each result hand-off is done with receiveResult, because Robolectric starts no activity
 * by itself.
 */
package com.dormedor.ev1886.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.TransitOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;
import com.dormedor.ev1886.utils.StringUtils;

/** J12 route planning from the map's station panel, J13 place suggestions for its start/end. */
public class PoiRouteTest extends AppTest {

	/**
	 * Every item in the route lists is a map of strings. String.valueOf turns a missing key into
	 * the text "null", so a missing key fails the assertion instead of throwing.
	 */
	@SuppressWarnings("unchecked")
	private static String row(ListView list, int i, String key) {
		return String.valueOf(((Map<String, Object>) list.getItemAtPosition(i)).get(key));
	}

	/** Taps station 1 (天安门东充电站) on the map tab and presses the panel's route button. */
	private static Intent routeToStation1(MapNaviActivity map) {
		// mMapView is static on MapNaviActivity, so the map view is reached without going through
		// the map instance.
		MapView mv = MapNaviActivity.mMapView;
		// The station's point is projected to screen pixels so the tap lands on its marker. The
		// same spot comes back as 39.9142, 116.4105 in StationDetailTest.
		Point p = mv.getProjection().toPixels(new GeoPoint(39914200, 116410500), null);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same time and the same pixel make a single tap.
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
		mv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, p.x, p.y, 0));
		// Calls the panel's route button handler directly; null stands for the clicked view.
		map.targetLoc(null);
		return nextStarted(map);
	}

	@Test
	public void j12ChosenTransitRouteIsDrawnOnTheMap() throws Exception {
		MapNaviActivity map = CitySelTest.openMap();
		Intent intent = routeToStation1(map);
		// nextStarted gives only the intent, so the test launches the route screen itself.
		final PoiRouteActivity route = (PoiRouteActivity) launch(intent);
		final ListView list = (ListView) route.findViewById(R.id.suggest_addr);
		// The first answer is the driving route, a single row.
		waitFor("the driving route", () -> list.getCount() == 1);
		assertEquals("我的位置--北京市东城区东长安街1号", row(list, 0, "info_addr"));
		assertEquals("drive", row(list, 0, "type"));
		// A distance under 1000 m shows as whole metres, here three digits followed by 米.
		assertTrue(row(list, 0, "info_mile").matches("\\d{3}米"));

		route.transitRoute(null);
		// The list already holds the driving row, so the wait is on the row's type switching to
		// transit, not on the count.
		waitFor("the transit plan", () -> "transit".equals(row(list, 0, "type")));
		list.performItemClick(null, 0, 0);
		assertTrue(route.isFinishing());
		assertEquals("transit", shadowOf(route).getResultIntent().getStringExtra("type"));

		// receiveResult delivers the route screen's result to the map as onActivityResult would,
		// with the intent that started it as the request.
		shadowOf(map).receiveResult(intent, Activity.RESULT_OK, shadowOf(route).getResultIntent());
		boolean drawn = false;
		// The map passes if any one of its overlays is a TransitOverlay.
		for (Overlay o : MapNaviActivity.mMapView.getOverlays()) {
			drawn |= o instanceof TransitOverlay;
		}
		assertTrue(drawn);
	}

	@Test
	public void j13SuggestionChosenForTheEndReroutes() throws Exception {
		MapNaviActivity map = CitySelTest.openMap();
		final PoiRouteActivity route = (PoiRouteActivity) launch(routeToStation1(map));
		// Tapping the end field starts PoiSearchActivity and passes the current end address as
		// addr.
		route.findViewById(R.id.map_search_end).performClick();
		Intent intent = nextStarted(route);
		assertEquals("北京市东城区东长安街1号", intent.getStringExtra("addr"));

		PoiSearchActivity search = (PoiSearchActivity) launch(intent);
		((EditText) search.findViewById(R.id.txt_search)).setText("上海");
		final ListView suggestions = (ListView) search.findViewById(R.id.suggest_addr);
		waitFor("suggestions", () -> suggestions.getCount() == 3);
		assertEquals("上海站", row(suggestions, 0, "key"));
		suggestions.performItemClick(null, 0, 0);
		// sureBtn confirms the chosen suggestion, and the result carries it under key.
		search.sureBtn(null);
		assertEquals("上海站", shadowOf(search).getResultIntent().getStringExtra("key"));

		// Handing the search result back makes the suggestion the route's new end before the
		// walking route is asked for.
		shadowOf(route).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		route.walkRoute(null);
		final ListView list = (ListView) route.findViewById(R.id.suggest_addr);
		waitFor("the walking route", () -> list.getCount() == 1 && "walk".equals(row(list, 0, "type")));
		assertEquals("我的位置--上海站", row(list, 0, "info_addr"));
		// Four whole digits and one decimal in km means a distance of at least 1000.0 km.
		assertTrue(row(list, 0, "info_mile").matches("\\d{4}\\.\\d公里"));
	}

	/** Under 1000 m in whole metres, else kilometres with one decimal; the route list and StringUtils agree. */
	@Test
	public void distanceLabels() {
		// The activity is built with new and never launched, because only mile2km is called on it.
		PoiRouteActivity route = new PoiRouteActivity();
		// Traces: 999 stays as metres; 1000 gives 1000/1000 = 1.0 km; 12345 gives 12.345, shown as
		// 12.3. The int and double versions must give the same text.
		String[][] cases = { { "999", "999米" }, { "1000", "1.0公里" }, { "12345", "12.3公里" } };
		for (String[] c : cases) {
			assertEquals(c[1], route.mile2km(Integer.parseInt(c[0])));
			assertEquals(c[1], StringUtils.mile2km(Double.parseDouble(c[0])));
		}
	}
}
