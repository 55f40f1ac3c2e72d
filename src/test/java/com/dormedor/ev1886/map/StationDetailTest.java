/*
 * Covers StationDetailActivity. The screen reads a station from its "bundle" extra, fetches the
 * stake counters and stake rows, and shows a favourite icon whose state depends on who is logged
 * in. From the map, a logged-in user sees the counters, unfavourites the station, opens a stake
 * and sends the station's location back. Logged out, the favourite button either signs in from
 * saved preferences or opens LoginActivity. An empty id is refused before anything is listed.
 */
package com.dormedor.ev1886.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;
import com.dormedor.ev1886.user.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** J9: a station's counters, stakes and favourite toggle. */
public class StationDetailTest extends AppTest {

	/**
	 * The name and coordinates are the same for every id, so the id alone decides which station
	 * the server is asked about.
	 */
	static StationDetailActivity open(String id) {
		Bundle b = new Bundle();
		b.putString("id", id);
		b.putString("sname", "王府井充电站");
		b.putString("lat", "39.919900");
		b.putString("lgt", "116.418100");
		return launch(StationDetailActivity.class, new Intent(context(), StationDetailActivity.class).putExtra("bundle", b));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int favIcon(Activity a) {
		// getCreatedFromResId gives the resource the drawable was made from, which tells the
		// selected icon from the normal one.
		return shadowOf(((ImageView) a.findViewById(R.id.img_fav)).getDrawable()).getCreatedFromResId();
	}

	static void toast(final String text) {
		// Toasts are shown from worker callbacks, so the helper waits until the latest toast's
		// text matches.
		waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** J9: from the map's 详情: counters, stake rows, favourite removed, a stake opened, the station located. */
	@Test
	public void j9StationDetailFromTheMap() throws Exception {
		// Logs in first, so the favourite state reflects USER's saved favourites, where station 1
		// starts out selected.
		login();
		MapNaviActivity map = MapNaviTest.startMap();
		MapNaviTest.tap(MapNaviTest.STATION1);
		map.findViewById(R.id.station_map_charge).performClick();
		// The panel's charge button starts the detail screen, and the test launches that intent
		// itself.
		final StationDetailActivity detail = (StationDetailActivity) launch(nextStarted(map));
		final ListView stakes = (ListView) detail.findViewById(R.id.ll_station_stake);
		// Waits for the stake rows, which arrive after the screen is already up.
		waitFor("stakes", () -> stakes.getAdapter().getCount() == 4);
		assertEquals("充电终端(4)", text(detail, R.id.txt_stake_total));
		// Two fast stakes with one free and two slow stakes with both free add up to the 4
		// terminals above.
		assertEquals("空闲1 / 总数2", text(detail, R.id.txt_quick_sta));
		assertEquals("空闲2 / 总数2", text(detail, R.id.txt_slow_sta));
		// getView builds row 1, the second stake, directly, so its views can be read without a
		// layout pass.
		View row = stakes.getAdapter().getView(1, null, stakes);
		assertEquals("繁忙", ((TextView) row.findViewById(R.id.txt_stake_free)).getText().toString());
		assertEquals("快充", ((TextView) row.findViewById(R.id.txt_stake_type)).getText().toString());
		assertEquals("30好评", ((TextView) row.findViewById(R.id.txt_stake_goodview)).getText().toString());
		assertEquals(R.mipmap.station_favorite_sel, favIcon(detail));

		// The station is already a favourite, so this click removes it and turns the icon back to
		// normal.
		detail.findViewById(R.id.img_fav).performClick();
		toast("已取消收藏！");
		assertEquals(R.mipmap.station_favorite_nor, favIcon(detail));

		// This list has no header, so position 1 is the second stake, whose code ends in 0002.
		stakes.performItemClick(null, 1, 0);
		Intent stake = nextStarted(detail);
		assertEquals(StakeDetailActivity.class.getName(), stake.getComponent().getClassName());
		assertEquals("#1101000100000002#", stake.getStringExtra("result"));

		// locStation finishes the screen, and its result holds the station's coordinates as
		// strings.
		detail.locStation(null);
		Intent result = shadowOf(detail).getResultIntent();
		assertEquals("39.9142", result.getStringExtra("lat"));
		assertEquals("116.4105", result.getStringExtra("lgt"));
		assertTrue(detail.isFinishing());
	}

	/** Logged out with a saved automatic login: AutoLogin signs in and the station is saved. */
	@Test
	public void favouriteAfterAutoLogin() {
		// UserId was reset before the test, so this starts logged out. The only way in is the
		// saved automatic-login entry.
		context().getSharedPreferences("configPreference", 0).edit().putString("isAuto", "1")
				.putString("UserNo", USER).putString("UserPw", PASSWORD).commit();
		StationDetailActivity detail = open("2");
		// The normal icon shows that station 2 has loaded and is not yet a favourite.
		waitFor("loaded", () -> favIcon(detail) == R.mipmap.station_favorite_nor);
		detail.findViewById(R.id.img_fav).performClick();
		// The toast and the selected icon together show that the save worked after the sign-in the
		// click caused.
		toast("收藏成功！");
		assertEquals(R.mipmap.station_favorite_sel, favIcon(detail));
	}

	/** Logged out without automatic login: the favourite button opens the login screen. */
	@Test
	public void favouriteWhenLoggedOutOpensLogin() {
		// No preferences are written, so no automatic-login data exists.
		StationDetailActivity detail = open("2");
		detail.findViewById(R.id.img_fav).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(detail).getComponent().getClassName());
	}

	@Test
	public void missingStationIdIsRefused() {
		// An empty id is refused with a toast. The stake adapter stays empty, so no stakes are
		// ever listed.
		StationDetailActivity detail = open("");
		toast("请首先选择充电站/点！");
		assertEquals(0, ((ListView) detail.findViewById(R.id.ll_station_stake)).getAdapter().getCount());
	}
}
