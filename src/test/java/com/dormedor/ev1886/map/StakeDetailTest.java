/*
 * Checks the stake card of StakeDetailActivity. The card gets a stake code framed by '#' in its
 * "result" extra, asks the server for that stake and fills its text views when the answer arrives.
 * It may reach the card from a station's stake list or by being launched directly with a code. An
 * unknown code sends the user to ResultActivity instead. A code without its closing '#' must
 * trigger neither outcome.
 */
package com.dormedor.ev1886.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;

import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;
import com.dormedor.ev1886.zxing.activity.ResultActivity;

/** J10: the stake card of map.StakeDetailActivity. */
public class StakeDetailTest extends AppTest {

	private static StakeDetailActivity open(String result) {
		// Only the "result" extra is set; nothing else reaches the card.
		return launch(StakeDetailActivity.class, new Intent().putExtra("result", result));
	}

	private static String text(StakeDetailActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void j10StakeFromStationDetailFillsTheCardAndDials() throws Exception {
		Bundle b = new Bundle();
		b.putString("id", "1");
		// StationDetailActivity reads the station id from a Bundle stored under "bundle".
		StationDetailActivity station = launch(StationDetailActivity.class, new Intent().putExtra("bundle", b));
		final ListView stakes = (ListView) station.findViewById(R.id.ll_station_stake);
		waitFor("the stake list", () -> stakes.getCount() == 4);
		stakes.performItemClick(null, 0, 0);
		Intent intent = nextStarted(station);
		// The stake row passes its 16-digit code with a '#' on each side, the same 18-character
		// form that open() uses.
		assertEquals("#1101000100000001#", intent.getStringExtra("result"));

		final StakeDetailActivity stake = (StakeDetailActivity) launch(intent);
		// The card is filled asynchronously, so a non-empty code view shows that the answer has
		// arrived.
		waitFor("the stake card", () -> text(stake, R.id.txt_stake_code).length() > 0);
		assertEquals("1101000100000001", text(stake, R.id.txt_stake_code));
		assertEquals("站点名称：天安门东充电站", text(stake, R.id.txt_station_name));
		assertEquals("空闲", text(stake, R.id.txt_stake_free));
		assertEquals("快充", text(stake, R.id.txt_stake_type));
		assertEquals("10好评", text(stake, R.id.txt_stake_goodview));

		stake.findViewById(R.id.txt_stake_mobile).performClick();
		// ACTION_DIAL only opens the dialer with the number filled in; the test checks that
		// intent.
		Intent dial = nextStarted(stake);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-65120001", dial.getDataString());
	}

	@Test
	public void unknownStakeGoesToResultActivity() {
		// No stake on the server has this code.
		StakeDetailActivity stake = open("#9999999999999999#");
		Intent intent = nextStarted(stake);
		assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("未找到编号为9999999999999999的充电桩", intent.getStringExtra("str"));
		// The card finishes itself after sending the user to ResultActivity, so no empty card
		// stays behind.
		assertTrue(stake.isFinishing());
	}

	/** Without the closing '#' the 17 characters send nothing, while the 18-character form is answered. */
	@Test
	public void stakeTextShorterThan18SendsNothing() throws InterruptedException {
		// "#" plus 16 digits is 17 characters, one short of the 18-character form the card
		// answers.
		final StakeDetailActivity shortText = open("#1101000100000001");
		final StakeDetailActivity full = open("#1101000100000001#");
		// Both cards are open at the same time, so the full card's arrival shows that the server
		// is answering.
		waitFor("the full text's card", () -> text(full, R.id.txt_stake_code).length() > 0);
		Thread.sleep(500);
		// The extra real sleep and the simulated second of main-looper time give any reply for the
		// short text a chance to land before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("", text(shortText, R.id.txt_stake_code));
		// Unlike the unknown-code case, the short text also starts no screen.
		assertNull(shadowOf(shortText).getNextStartedActivity());
	}
}
