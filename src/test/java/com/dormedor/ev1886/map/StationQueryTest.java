/*
 * Opens the map's station list, then its query screen, and runs a query with the form left as it
 * opens. All 12 stations come back in one unpaged list, sorted nearest first. A row click passes
 * the station id and its distance text on to StationDetailActivity. A second test checks that
 * ComparatorMap compares distances by their numeric value.
 */
package com.dormedor.ev1886.map;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;

import org.junit.Test;

/** J8: the station query from the list, sorted by distance with ComparatorMap. */
public class StationQueryTest extends AppTest {

	@SuppressWarnings("unchecked")
	static String cell(ListView lv, int row, String key) {
		// The query list has no header, so row is the adapter position itself, unlike
		// StationListTest.cell.
		return (String) ((Map<String, Object>) lv.getAdapter().getItem(row)).get(key);
	}

	@Test
	public void j8QueryListsStationsNearestFirst() throws Exception {
		MapNaviActivity map = MapNaviTest.startMap();
		map.fetchStation(null);
		StationListActivity list = (StationListActivity) launch(nextStarted(map));
		list.queryStation(null);
		StationQueryActivity query = (StationQueryActivity) launch(nextStarted(list));
		query.queryStation(null);
		final ListView lv = (ListView) query.findViewById(R.id.station_query_list);
		// All 12 stations arrive together; this list is not paged.
		waitFor("query result", () -> lv.getAdapter().getCount() == 12);
		String[] expected = { "天安门东", "王府井", "西单", "北京站", "北京南站", "国贸", "三里屯", "亚运村", "奥林匹克公园",
				"五道口", "中关村", "望京" };
		for (int i = 0; i < 12; i++) {
			assertEquals("站　名：" + expected[i] + "充电站", cell(lv, i, "name"));
		}
		assertEquals("距　离：561米", cell(lv, 0, "distance"));
		assertEquals("距　离：12.1公里", cell(lv, 11, "distance"));

		// Row 2, the third-nearest station, has id 3, and its distance text goes into the bundle
		// as it was shown.
		lv.performItemClick(null, 2, 0);
		Intent detail = nextStarted(query);
		assertEquals(StationDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("3", detail.getBundleExtra("bundle").getString("id"));
		assertEquals("距　离：2.0公里", detail.getBundleExtra("bundle").getString("distance"));
	}

	/** ComparatorMap orders by the number, not the text; an empty distance ties with anything. */
	@Test
	public void comparatorMapOrdersByDistanceValue() {
		List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		// Sorted as text these would stay "1523.4", "200", "99.5". Numeric order reverses them, so
		// the result shows they were parsed as numbers.
		for (String d : Arrays.asList("1523.4", "200", "99.5")) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("distance", d);
			rows.add(row);
		}
		Collections.sort(rows, new ComparatorMap());
		assertEquals("99.5", rows.get(0).get("distance"));
		assertEquals("200", rows.get(1).get("distance"));
		assertEquals("1523.4", rows.get(2).get("distance"));
		HashMap<String, Object> empty = new HashMap<String, Object>();
		empty.put("distance", "");
		ComparatorMap c = new ComparatorMap();
		// An empty distance compares as 0 from either side, so it never moves relative to its
		// neighbours.
		assertEquals(0, c.compare(empty, rows.get(0)));
		assertEquals(0, c.compare(rows.get(2), empty));
	}
}
