/*
 * Follows a favourite from the favourites list to its detail, and then to its station on the
 * favourite map, checking texts, marker resources and the navigation Intent. It also covers two
 * lifecycle cases: a refresh racing the located load, and destroying the detail while it loads.
 * Drawables are compared by the resource id Robolectric records when they are created. Rows are
 * read from the PullDownListView's inner ListView, whose position 0 is the refresh header.
 */
package com.dormedor.ev1886.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayItem;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;
import com.dormedor.ev1886.map.MapNaviActivity;
import com.dormedor.ev1886.map.MarkerOverlay;
import com.dormedor.ev1886.map.StakeDetailActivity;
import com.dormedor.ev1886.utils.PullDownListView;

/** J32: favourites list, a favourite's detail, and its station on the favourite map. */
public class FavoriteTest extends AppTest {

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Compares images by the resource they were built from rather than by their pixels.
	 */
	private static int resId(Drawable d) {
		return shadowOf(d).getCreatedFromResId();
	}

	@Test
	public void j32FavouriteDetailAndItsStationOnTheMap() throws Exception {
		UserCenterActivity center = userCenter();
		// the map tab's first fix (the stand-in's 39.915,116.404) is where distances are measured from
		waitFor("map position", () -> MapNaviActivity.locData != null && MapNaviActivity.locData.latitude != 0);
		center.myFavorite(null);
		FavoriteListActivity list = (FavoriteListActivity) launch(nextStarted(center));
		ListView lv = ((PullDownListView) list.findViewById(R.id.station_list)).mListView;
		waitFor("2 favourites", () -> lv.getCount() - 1 - lv.getFooterViewsCount() == 2);
		View row = lv.getAdapter().getView(1, null, lv); // position 0 is the refresh header
		assertEquals("站　名：天安门东充电站", text(row, R.id.txt_name));
		assertEquals("充电桩总数：4 空闲桩数：3 距　离：561米",
				text(row, R.id.txt_Fee1) + " " + text(row, R.id.txt_Fee2) + " " + text(row, R.id.txt_Fee3));
		// The far station's distance is shown in 公里 rather than 米, so only the unit is checked.
		assertTrue(text(lv.getAdapter().getView(2, null, lv), R.id.txt_Fee3).endsWith("公里")); // Shanghai

		lv.performItemClick(null, 1, 1);
		FavoriteDetailActivity detail = (FavoriteDetailActivity) launch(nextStarted(list));
		ListView stakes = (ListView) detail.findViewById(R.id.ll_station_stake);
		waitFor("4 stakes", () -> stakes.getCount() == 4);
		assertEquals("充电终端(4)", text(detail.getWindow().getDecorView(), R.id.txt_stake_total));
		ImageView fav = (ImageView) detail.findViewById(R.id.img_fav);
		assertEquals(R.mipmap.station_favorite_sel, resId(fav.getDrawable()));
		// magFav toggles the favourite. A favourite's detail starts selected, so this call removes
		// it and the icon flips to the unselected mipmap.
		detail.magFav(null);
		waitFor("unfavoured", () -> "已取消收藏！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.mipmap.station_favorite_nor, resId(fav.getDrawable()));
		// Clicking the first stake starts StakeDetailActivity, with the stake's code wrapped in #
		// as the result extra.
		stakes.performItemClick(null, 0, 0);
		Intent stake = nextStarted(detail);
		assertEquals(StakeDetailActivity.class.getName(), stake.getComponent().getClassName());
		assertEquals("#1101000100000001#", stake.getStringExtra("result"));

		detail.locStation(null);
		FavMapNaviActivity map = (FavMapNaviActivity) launch(nextStarted(detail));
		MapView mapView = (MapView) map.findViewById(R.id.bmapView);
		// Keeps the last MarkerOverlay among the map's overlays. If there is none, markers stays
		// null and getItem throws.
		MarkerOverlay markers = null;
		for (Overlay o : mapView.getOverlays()) {
			markers = o instanceof MarkerOverlay ? (MarkerOverlay) o : markers;
		}
		OverlayItem station = markers.getItem(0);
		assertEquals(R.mipmap.power_station, resId(station.getMarker())); // green: freenum 3 > 0
		// Converts the station's geo point to screen pixels, so the down/up pair below lands on
		// the marker and opens its popup.
		Point p = mapView.getProjection().toPixels(station.getPoint(), null);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			// Event time and meta state are 0; only the action and the position matter for the
			// tap.
			mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0));
		}
		assertEquals("充电桩总数：4 空闲桩数量：3 可预约数量：2", text(mapView, R.id.station_chargepole_num) + " "
				+ text(mapView, R.id.station_charge_num) + " " + text(mapView, R.id.station_order_num));

		map.findViewById(R.id.station_map_nav).performClick();
		// Picking the web style in the navigation dialog yields an ACTION_VIEW Intent whose data
		// carries the station's coordinates.
		ShadowDialog.getLatestDialog().findViewById(R.id.nav_style_web).performClick();
		Intent navi = nextStarted(map);
		assertEquals(Intent.ACTION_VIEW, navi.getAction());
		assertTrue(navi.getDataString(), navi.getDataString().contains("latlng:39.914200,116.410500"));
	}

	@Test
	public void refreshWhileTheLocatedLoadIsUnhandledShowsEachFavouriteOnce() throws Exception {
		login();
		FavoriteListActivity_bak list = Robolectric.buildActivity(FavoriteListActivity_bak.class, new Intent())
				.create().get();
		// the location fix arrives and starts a load; its page is not taken before the pull to refresh
		joinWorkers(() -> {
			while (ShadowDialog.getLatestDialog() == null) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		});
		joinWorkers(list::onRefresh);
		ListView lv = ((PullDownListView) list.findViewById(R.id.station_list)).mListView;
		waitFor("2 favourites", () -> lv.getCount() - 1 - lv.getFooterViewsCount() == 2);
		assertEquals(3, lv.getAdapter().getCount()); // header and each favourite once
		assertEquals("站　名：天安门东充电站", text(lv.getAdapter().getView(1, null, lv), R.id.txt_name));
	}

	@Test
	public void closingTheDetailWhileItLoadsLeavesNoProgressDialog() {
		Bundle bundle = new Bundle();
		bundle.putString("id", "1");
		ActivityController<FavoriteDetailActivity> detail = Robolectric
				.buildActivity(FavoriteDetailActivity.class, new Intent().putExtra("bundle", bundle)).create();
		// create() has already shown the progress dialog while the detail request is still
		// pending.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		detail.destroy(); // before the station detail arrives
		assertFalse(progress.isShowing());
	}
}
