/*
 * Checks the paged station list that the map opens. Rows come in pages of 10 inside a
 * PullDownListView, with a header at position 0 and a load-more footer while full pages keep
 * coming. The test loads the second page, pulls down to get page 1 again, then opens a station.
 * Its location is passed back through the list to the map.
 */
package com.dormedor.ev1886.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import java.util.Map;

import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;
import com.dormedor.ev1886.utils.PullDownListView;

import org.junit.Test;

/** J7: the map's station list, paged 10 a page, and a station located back on the map. */
public class StationListTest extends AppTest {

	static int rows(ListView lv) {
		// The wrapped adapter counts only the data rows, leaving out the header and footer.
		return ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	static int footers(ListView lv) {
		// The footer is the load-more row. It stays only while the last page came back full.
		return ((HeaderViewListAdapter) lv.getAdapter()).getFootersCount();
	}

	@SuppressWarnings("unchecked")
	static String cell(ListView lv, int row, String key) {
		// row + 1 skips the pull-down header at position 0 of the HeaderViewListAdapter.
		return (String) ((Map<String, Object>) lv.getAdapter().getItem(row + 1)).get(key);
	}

	static void drag(PullDownListView v, int action, int y) {
		long t = SystemClock.uptimeMillis();
		// x stays at 10 the whole time; only y matters for the pull.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
	}

	@Test
	public void j7StationListPagesAndLocatesOnTheMap() throws Exception {
		MapNaviActivity map = MapNaviTest.startMap();
		map.fetchStation(null);
		Intent listIntent = nextStarted(map);
		StationListActivity list = (StationListActivity) launch(listIntent);
		PullDownListView pull = (PullDownListView) list.findViewById(R.id.station_list);
		final ListView lv = pull.mListView;
		waitFor("page 1", () -> rows(lv) == 10 && footers(lv) == 1);
		assertEquals("站　名：天安门东充电站", cell(lv, 0, "name"));
		// Under 1000 m the distance shows in metres, above that in km with one decimal: 561 m,
		// then 1.3 km.
		assertEquals("距　离：561米", cell(lv, 0, "distance"));
		assertEquals("距　离：1.3公里", cell(lv, 1, "distance"));
		assertEquals("距　离：10.8公里", cell(lv, 6, "distance"));
		assertEquals("空闲桩数：0", cell(lv, 5, "freenum"));

		// load more: page 2 holds the last 2 stations, a short page, so the footer goes
		HeaderViewListAdapter a = (HeaderViewListAdapter) lv.getAdapter();
		// The footer is the last position, and a click on its view asks for the next page.
		a.getView(a.getCount() - 1, null, lv).performClick();
		// 10 + 2 = 12 rows. A page of 2, fewer than 10, means the end was reached, so the footer
		// is removed.
		waitFor("page 2", () -> rows(lv) == 12 && footers(lv) == 0);
		assertEquals("站　名：五道口充电站", cell(lv, 11, "name"));

		// pull down from the top: page 1 again
		drag(pull, MotionEvent.ACTION_DOWN, 10);
		// Dragging from y 10 to y 400 pulls the list down by 390 px. That is what starts the
		// refresh, which replaces both pages with page 1 again.
		drag(pull, MotionEvent.ACTION_MOVE, 400);
		drag(pull, MotionEvent.ACTION_UP, 400);
		waitFor("refreshed", () -> rows(lv) == 10 && footers(lv) == 1);

		// Position 1 is the first station because the header sits at 0.
		lv.performItemClick(null, 1, 0);
		Intent detailIntent = nextStarted(list);
		assertEquals("天安门东充电站", detailIntent.getBundleExtra("bundle").getString("sname"));
		StationDetailActivity detail = (StationDetailActivity) launch(detailIntent);
		detail.locStation(null);
		assertTrue(detail.isFinishing());
		// The results go back up the chain: detail to list, where the list finishes and passes the
		// result on, then list to map, which centres on the station.
		shadowOf(list).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		assertTrue(list.isFinishing());
		shadowOf(map).receiveResult(listIntent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertTrue(MapNaviTest.located() && MapNaviTest.centredOn(MapNaviTest.STATION1));
	}
}
