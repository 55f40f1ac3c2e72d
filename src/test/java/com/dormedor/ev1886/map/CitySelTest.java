/*
 * Tests the city picker and how the map tab reacts to a pick. The picker lists provinces, then the
 * chosen province's cities. Picking a city finishes it with RESULT_OK, an id and a name. The tests
 * pass that result back to the map with receiveResult, which reloads stations for the id and
 * searches the name to centre the map. Marker counts are read from the MarkerOverlay on the static
 * MapNaviActivity.mMapView. Holding the server's lock makes two station loads run at once.
 */
package com.dormedor.ev1886.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.dormedor.ev1886.MainActivity;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;

/** J11: the city picker over the shipped city database, and the map after a pick. */
public class CitySelTest extends AppTest {

	/** The map tab as the launcher opens it, once its first fix has loaded Beijing's 12 stations. */
	static MapNaviActivity openMap() {
		// MainActivity hosts the map tab through its LocalActivityManager, so the current child
		// activity is the map.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MapNaviActivity map = (MapNaviActivity) main.getLocalActivityManager().getCurrentActivity();
		waitFor("Beijing's markers", () -> markers() == 12);
		return map;
	}

	/**
	 * Returns the first MarkerOverlay's size, or -1 while no such overlay exists, so a wait for 0
	 * means an empty overlay rather than none.
	 */
	static int markers() {
		for (Overlay o : MapNaviActivity.mMapView.getOverlays()) {
			if (o instanceof MarkerOverlay) {
				return ((MarkerOverlay) o).size();
			}
		}
		return -1;
	}

	@SuppressWarnings("unchecked")
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each list row is a map whose name entry is the shown text.
			names.add(((Map<String, String>) list.getItemAtPosition(i)).get("name"));
		}
		return names;
	}

	@Test
	public void j11PickedCityReloadsItsStationsAndCentresTheMap() throws Exception {
		MapNaviActivity map = openMap();
		map.findViewById(R.id.txt_loc_city).performClick();
		Intent pick = nextStarted(map);
		CitySelActivity sel = (CitySelActivity) launch(pick);
		final ListView list = (ListView) sel.findViewById(R.id.city_sel_list);
		waitFor("provinces", () -> names(list).contains("广东"));
		// Clicking the row's index with a null view acts as a tap on that province and loads its
		// cities.
		list.performItemClick(null, names(list).indexOf("广东"), 0);
		waitFor("Guangdong's cities", () -> names(list).equals(Arrays.asList("广州市", "深圳市")));
		list.performItemClick(null, names(list).indexOf("广州市"), 0);

		assertTrue(sel.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
		Intent result = shadowOf(sel).getResultIntent();
		// The result carries the picked row's id and name. The map uses the id to reload stations
		// and the name for the label.
		assertEquals("4401", result.getStringExtra("id"));
		assertEquals("广州市", result.getStringExtra("name"));

		// Passing the original pick intent lets the map's result handling see its own request.
		shadowOf(map).receiveResult(pick, Activity.RESULT_OK, result);
		waitFor("Guangzhou's 2 stations", () -> markers() == 2);
		assertEquals("广州市", ((TextView) map.findViewById(R.id.txt_loc_city)).getText().toString());
		MapView mv = MapNaviActivity.mMapView;
		GeoPoint centre = mv.getProjection().fromPixels(mv.getWidth() / 2, mv.getHeight() / 2);
		// The pixel at the view's middle maps back to the found city point, in millionths of a
		// degree.
		assertEquals(23129000, centre.getLatitudeE6());
		assertEquals(113264000, centre.getLongitudeE6());
	}

	/** A city the search cannot place answers the geocode with an error and no result: the map stays put. */
	@Test
	public void pickedCityTheSearchCannotPlaceKeepsTheMapWhereItIs() throws Exception {
		MapNaviActivity map = openMap();
		map.findViewById(R.id.txt_loc_city).performClick();
		Intent pick = nextStarted(map);
		MapView mv = MapNaviActivity.mMapView;
		GeoPoint before = mv.getProjection().fromPixels(mv.getWidth() / 2, mv.getHeight() / 2);
		// An id with no stations leaves the marker overlay in place with zero markers.
		shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("id", "5401").putExtra("name", "拉萨市"));
		waitFor("no stations in 5401", () -> markers() == 0);
		assertEquals("拉萨市", ((TextView) map.findViewById(R.id.txt_loc_city)).getText().toString());
		GeoPoint after = mv.getProjection().fromPixels(mv.getWidth() / 2, mv.getHeight() / 2);
		// The search answered with no result, so the centre stays where it was before the pick.
		assertEquals(before.getLatitudeE6(), after.getLatitudeE6());
		assertEquals(before.getLongitudeE6(), after.getLongitudeE6());
	}

	/** Two picks whose loads overlap leave one station overlay, holding one city's 2 stations. */
	@Test
	public void overlappingCityLoadsLeaveOneOverlay() throws Exception {
		MapNaviActivity map = openMap();
		map.findViewById(R.id.txt_loc_city).performClick();
		Intent pick = nextStarted(map);
		// Both loads block on the server's lock, so they are in flight together.
		synchronized (server) { // the stand-in answers under this lock: both loads wait, as on a slow network
			shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("id", "4401").putExtra("name", "广州市"));
			shadowOf(map).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("id", "3101").putExtra("name", "上海市"));
			// Gives both load threads time to reach the server before the lock is released.
			Thread.sleep(500);
		}
		Thread.sleep(1000); // both loads end before the main thread runs again
		waitFor("one overlay of 2 stations", () -> {
			int overlays = 0;
			for (Overlay o : MapNaviActivity.mMapView.getOverlays()) {
				overlays += o instanceof MarkerOverlay ? 1 : 0;
			}
			// Exactly one MarkerOverlay with 2 markers must remain, so the two loads did not both
			// add their markers to the map.
			return overlays == 1 && markers() == 2;
		});
	}

	/** Provinces are the parent_id '1' rows only; the city tab before any pick shows province 11's cities. */
	@Test
	public void provinceAndCityTabsQueryTheirLevel() {
		// Opened with no extras, the picker starts on the province tab.
		CitySelActivity sel = launch(CitySelActivity.class, new Intent());
		final ListView list = (ListView) sel.findViewById(R.id.city_sel_list);
		final List<String> provinces = Arrays.asList("北京", "上海", "广东", "江苏", "浙江");
		waitFor("provinces", () -> names(list).equals(provinces));
		// Before any province pick, the city tab shows province 11's cities.
		sel.findViewById(R.id.tab_city).performClick();
		waitFor("Beijing's cities", () -> names(list).equals(Arrays.asList("北京市")));
		sel.findViewById(R.id.tab_province).performClick();
		waitFor("provinces again", () -> names(list).equals(provinces));
	}

	/** A tab switched while the last load still runs: the list shows the last tab's rows, once. */
	@Test
	public void tabSwitchedDuringALoadShowsTheLastTabsRows() throws Exception {
		CitySelActivity sel = launch(CitySelActivity.class, new Intent());
		final ListView list = (ListView) sel.findViewById(R.id.city_sel_list);
		waitFor("provinces", () -> names(list).size() == 5);
		// The province tab is reloaded and then the city tab clicked at once, so the second load
		// starts while the first still runs.
		sel.findViewById(R.id.tab_province).performClick();
		sel.findViewById(R.id.tab_city).performClick();
		Thread.sleep(1000); // both loads end before the main thread runs again
		waitFor("Beijing's cities", () -> names(list).equals(Arrays.asList("北京市")));
	}
}
