/*
 * Tests what follows a finished charge: ChargeEndActivity lists the bill, pays it from the
 * balance, leads on to the unlock, and sends a vote only when it changes. Helpers post straight to
 * the server to build and read trades, so each test sets up its own data and checks the server's
 * record rather than only the screen.
 */
package com.dormedor.ev1886.charge;

import static com.dormedor.ev1886.charge.ScanChargeTest.monitorCharge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.testsupport.AppTest;

/** J18 charge end: settle from the balance, unlock, review. */
public class ChargeEndTest extends AppTest {

	static String post(String path, String... nameValues) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Arguments pair up as name, value: post(p, "a", "1", "b", "2") sends a=1 and b=2; an odd
		// count throws ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < nameValues.length; i += 2) {
			params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		// The raw reply text, unparsed.
		return WebHepler.postData(AppHelper.HTTPRUL + path, params).ResponseText;
	}

	/** The bill the monitor hands to ChargeEndActivity for a charge of 0.5 kWh stopped at the stake. */
	static Intent endedCharge() throws Exception {
		Intent monitor = monitorCharge();
		String tradeno = monitor.getStringExtra("tradeno");
		post("a/app/trade/monitor", "tradeno", tradeno, "stakeno", "");// standby
		post("a/app/trade/monitor", "tradeno", tradeno, "stakeno", "");// +0.5 kWh
		post("a/app/trade/stopchg", "tradeno", tradeno, "stakeno", "");
		// Launching the monitor on a stopped trade makes it start the bill screen; that intent is
		// returned without being launched.
		return nextStarted(launch(monitor));
	}

	/** The newest trade of the logged-in user, as the server has it. */
	static JSONObject lastTrade() throws Exception {
		// Entry 0 of the list is the newest trade.
		return new JSONObject(post("a/app/trade/tradelist")).getJSONArray("data").getJSONObject(0);
	}

	@Test
	public void j18BillIsSettledFromTheBalance() throws Exception {
		login();
		ChargeEndActivity end = (ChargeEndActivity) launch(endedCharge());
		ListView rows = (ListView) end.findViewById(R.id.lvw_charge_end);
		// Five bill rows; the last one is the amount due for 0.5 kWh.
		assertEquals(5, rows.getAdapter().getCount());
		assertEquals("0.60元", ((HashMap<?, ?>) rows.getAdapter().getItem(4)).get("info_value"));

		end.paySubmit(null);
		Intent succ = nextStarted(end);
		assertEquals(PayResultSuccActivity.class.getName(), succ.getComponent().getClassName());
		assertEquals("0.60", succ.getStringExtra("amt"));
		// 100.00 before, 0.60 paid: the server now holds 99.40.
		assertEquals("99.40", new JSONObject(post("a/app/usr/account/balance")).getString("amt"));

		launch(succ);
		// The unlock reply shows only in the "evcg" log, so the wait scans those lines for the
		// success text.
		waitFor("unlock answered", new Callable<Boolean>() {
			public Boolean call() {
				for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("evcg")) {
					if (item.msg.contains("解锁成功")) {
						return true;
					}
				}
				return false;
			}
		});
	}

	@Test
	public void paymentIsRefusedWhenTheBalanceIsShort() throws Exception {
		// This account's balance cannot cover its newest trade.
		login("13900139000", "654321");
		ChargeEndActivity end = launch(ChargeEndActivity.class,
				new Intent().putExtra("data", lastTrade().toString()));
		end.paySubmit(null);
		waitFor("refusal", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("余额不足，请先充值", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(end).getNextStartedActivity());
		assertFalse(end.isFinishing());
		// The trade stays unpaid on the server ("01", where a paid trade reads "99").
		assertEquals("01", lastTrade().getString("ispay"));
	}

	@Test
	public void aRepeatedVoteSendsNothing() throws Exception {
		login();
		final ChargeEndActivity end = (ChargeEndActivity) launch(endedCharge());
		end.doGoodReview(null);
		waitFor("good vote accepted", new Callable<Boolean>() {
			public Boolean call() {
				// The activity's private review field changes only after the server accepts the
				// vote.
				return "0".equals(ReflectionHelpers.getField(end, "review"));
			}
		});
		assertEquals("0", lastTrade().getString("review"));
		Dialog shown = ShadowDialog.getLatestDialog();
		end.doGoodReview(null);// the same vote again: no request, so no new progress dialog
		assertSame(shown, ShadowDialog.getLatestDialog());

		// A different vote is sent again, with a new progress dialog.
		end.doBadReview(null);
		assertNotSame(shown, ShadowDialog.getLatestDialog());
		waitFor("bad vote accepted", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return "1".equals(lastTrade().getString("review"));
			}
		});
	}
}
