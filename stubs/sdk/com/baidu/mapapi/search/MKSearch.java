// Stand-in for the Baidu Map SDK 2.x search service: answers from a small table of city centres and straight-line routes, later, on the main thread.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MKSearch {
	/** Error code for a request that finds nothing. */
	static final int ERROR_NOT_FOUND = 100;

	/** City name prefixes and their centres, latitude and longitude in microdegrees. */
	private static final String[] CITY_NAMES = { "北京", "上海", "广州", "深圳", "南京", "杭州" };
	private static final int[][] CITY_CENTRES = {
		{ 39915000, 116404000 }, { 31230000, 121474000 }, { 23129000, 113264000 }, { 22543000, 114058000 },
		{ 32060300, 118796900 }, { 30274100, 120155100 } };

	private static final String[] SUGGESTION_SUFFIXES = { "站", "路", "广场" };

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		if (manager == null) {
			return false;
		}
		this.listener = listener;
		return true;
	}

	/** The centre of the city the address or, failing that, the city name starts with; null if unknown. */
	static GeoPoint locate(String addr, String city) {
		for (String text : new String[] { addr, city }) {
			if (text == null) {
				continue;
			}
			for (int i = 0; i < CITY_NAMES.length; i++) {
				if (text.startsWith(CITY_NAMES[i])) {
					return new GeoPoint(CITY_CENTRES[i][0], CITY_CENTRES[i][1]);
				}
			}
		}
		return null;
	}

	public int geocode(final String addr, final String city) {
		final MKSearchListener l = listener;
		if (l == null) {
			return -1;
		}
		// An address starting with one of the six known city names gets that city's centre,
		// whatever follows the name. Any other address gets no result. The real geocoder places
		// the full address.
		GeoPoint pt = locate(addr, city);
		final MKAddrInfo info = pt == null ? null : new MKAddrInfo();
		if (info != null) {
			info.geoPt = pt;
		}
		mainHandler.post(new Runnable() {
			public void run() {
				l.onGetAddrResult(info, info == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	public int suggestionSearch(String key, String city) {
		final MKSearchListener l = listener;
		if (l == null) {
			return -1;
		}
		MKSuggestionResult result = null;
		if (key != null && key.trim().length() > 0) {
			List<MKSuggestionInfo> list = new ArrayList<MKSuggestionInfo>();
			// These suggestions are made up from the trimmed key plus each fixed suffix, so they
			// name no real place. The real suggestion service looks up existing names.
			for (String suffix : SUGGESTION_SUFFIXES) {
				MKSuggestionInfo info = new MKSuggestionInfo();
				info.key = key.trim() + suffix;
				info.city = city;
				list.add(info);
			}
			result = new MKSuggestionResult(list);
		}
		final MKSuggestionResult res = result;
		mainHandler.post(new Runnable() {
			public void run() {
				l.onGetSuggestionResult(res, res == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	/** A copy of the node with its point filled in (geocoded by name in the city); null if it cannot be placed. */
	private static MKPlanNode resolve(String city, MKPlanNode node) {
		if (node == null) {
			return null;
		}
		GeoPoint pt = node.pt != null ? node.pt : node.name == null ? null : locate(node.name, city);
		if (pt == null) {
			return null;
		}
		MKPlanNode placed = new MKPlanNode();
		placed.pt = pt;
		placed.name = node.name;
		return placed;
	}

	private static MKRoute straightRoute(MKPlanNode start, MKPlanNode end) {
		return new MKRoute(start.pt, end.pt, (int) Math.round(DistanceUtil.getDistance(start.pt, end.pt)));
	}

	/** The one straight plan between the two nodes, or null when either cannot be placed. */
	private static List<MKRoutePlan> straightPlans(MKPlanNode st, MKPlanNode en) {
		return st == null || en == null ? null
				: Collections.singletonList(new MKRoutePlan(Collections.singletonList(straightRoute(st, en))));
	}

	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKSearchListener l = listener;
		if (l == null) {
			return -1;
		}
		MKPlanNode st = resolve(startCity, start);
		List<MKRoutePlan> plans = straightPlans(st, resolve(endCity, end));
		final MKDrivingRouteResult res = plans == null ? null : new MKDrivingRouteResult(st, plans);
		mainHandler.post(new Runnable() {
			public void run() {
				l.onGetDrivingRouteResult(res, res == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	public int walkingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKSearchListener l = listener;
		if (l == null) {
			return -1;
		}
		MKPlanNode st = resolve(startCity, start);
		List<MKRoutePlan> plans = straightPlans(st, resolve(endCity, end));
		final MKWalkingRouteResult res = plans == null ? null : new MKWalkingRouteResult(st, plans);
		mainHandler.post(new Runnable() {
			public void run() {
				l.onGetWalkingRouteResult(res, res == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	public int transitSearch(String city, MKPlanNode start, MKPlanNode end) {
		final MKSearchListener l = listener;
		if (l == null) {
			return -1;
		}
		MKPlanNode st = resolve(city, start);
		MKPlanNode en = resolve(city, end);
		MKTransitRouteResult result = null;
		if (st != null && en != null) {
			MKRoute leg = straightRoute(st, en);
			String content = "公交: " + label(st) + " → " + label(en);
			result = new MKTransitRouteResult(st, Collections.singletonList(
					new MKTransitRoutePlan(content, st.pt, en.pt, leg.getDistance())));
		}
		final MKTransitRouteResult res = result;
		mainHandler.post(new Runnable() {
			public void run() {
				l.onGetTransitRouteResult(res, res == null ? ERROR_NOT_FOUND : 0);
			}
		});
		return 0;
	}

	private static String label(MKPlanNode node) {
		if (node.name != null && node.name.length() > 0) {
			return node.name;
		}
		return String.format(Locale.US, "%.6f,%.6f", node.pt.getLatitudeE6() / 1E6, node.pt.getLongitudeE6() / 1E6);
	}
}
