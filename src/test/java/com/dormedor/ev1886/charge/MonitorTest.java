/*
 * Checks how ChargeMonitorActivity reacts to each trade state the server reports on its polls,
 * using a charge started through ScanChargeTest.monitorCharge. A live charge is watched across two
 * polls: first plugged, then charging with current, energy and amount. After that, stopChg hands
 * the finished bill to ChargeEndActivity. A trade already ended or cancelled on the server before
 * launch makes the monitor leave at once, for the end screen or the quit screen.
 */
package com.dormedor.ev1886.charge;

import static com.dormedor.ev1886.charge.ChargeEndTest.post;
import static com.dormedor.ev1886.charge.ScanChargeTest.monitorCharge;
import static com.dormedor.ev1886.charge.ScanChargeTest.waitText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;

import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;

/** J17 charge monitor and its states, J19 charge quit screen. */
public class MonitorTest extends AppTest {

	/**
	 * Current text of a TextView on the monitor, by id.
	 */
	static String text(ChargeMonitorActivity m, int id) {
		return ((TextView) m.findViewById(id)).getText().toString();
	}

	@Test
	public void j17MonitorPollsChargingAndStops() throws Exception {
		login();
		Intent intent = monitorCharge();
		ChargeMonitorActivity monitor = (ChargeMonitorActivity) launch(intent);
		// The voltage is set by the monitor's first poll, so waiting for it marks that the poll
		// has been shown.
		waitText((TextView) monitor.findViewById(R.id.tv_voltage), "380.00");// "02": plugged, ready
		assertEquals("已插枪", text(monitor, R.id.chg_monitor_status));
		// While the status is only plugged, the stop panel stays hidden. It turns visible once
		// charging, as asserted below.
		assertEquals(View.GONE, monitor.findViewById(R.id.ll_stop_chg).getVisibility());
		// The next poll comes after the polling thread's 10 s sleep (real time: the worker thread's
		// Thread.sleep does not follow the looper clock): charging.
		waitText((TextView) monitor.findViewById(R.id.chg_monitor_status), "充电");
		// These figures come from the second poll. The 0.60 amount reappears as rcvamt in the bill
		// passed on stop.
		assertEquals("60.00", text(monitor, R.id.tv_current));
		assertEquals("0.50kWh", text(monitor, R.id.tv_elec));
		assertEquals("0.60元", text(monitor, R.id.tv_amt));
		assertEquals(View.VISIBLE, monitor.findViewById(R.id.ll_stop_chg).getVisibility());

		// stopChg starts ChargeEndActivity with the finished trade as a JSON string under data,
		// with tradeno, rcvamt and a non-empty endtime.
		monitor.stopChg(null);
		Intent end = nextStarted(monitor);
		assertEquals(ChargeEndActivity.class.getName(), end.getComponent().getClassName());
		JSONObject bill = new JSONObject(end.getStringExtra("data"));
		assertEquals(intent.getStringExtra("tradeno"), bill.getString("tradeno"));
		assertEquals("0.60", bill.getString("rcvamt"));
		assertFalse(bill.getString("endtime").isEmpty());
	}

	@Test
	public void monitorOfAnEndedTradeOpensTheBill() throws Exception {
		login();
		Intent intent = monitorCharge();
		// The trade is already stopped before the monitor opens, so its first poll sees an ended,
		// unpaid trade.
		post("a/app/trade/stopchg", "tradeno", intent.getStringExtra("tradeno"), "stakeno", "");// ended at the stake
		ChargeMonitorActivity monitor = (ChargeMonitorActivity) launch(intent);
		Intent end = nextStarted(monitor);// "01"
		assertEquals(ChargeEndActivity.class.getName(), end.getComponent().getClassName());
		assertEquals("01", new JSONObject(end.getStringExtra("data")).getString("ispay"));
		// The monitor finishes itself after forwarding, rather than staying behind the bill.
		assertTrue(monitor.isFinishing());
	}

	@Test
	public void j19CancelledTradeOpensQuitScreen() throws Exception {
		login();
		Intent intent = monitorCharge();
		// The cancel is applied on the server directly, so the monitor learns of it only from its
		// first poll.
		server.cancelTrade(intent.getStringExtra("tradeno"));
		ChargeMonitorActivity monitor = (ChargeMonitorActivity) launch(intent);
		Intent quit = nextStarted(monitor);// "03"
		assertEquals(ChargeQuitActivity.class.getName(), quit.getComponent().getClassName());
		// The quit screen gets a Bundle under data, unlike the end screen's JSON string.
		Bundle data = quit.getBundleExtra("data");
		assertEquals(intent.getStringExtra("tradeno"), data.getString("tradeno"));

		ChargeQuitActivity screen = (ChargeQuitActivity) launch(quit);
		ListView rows = (ListView) screen.findViewById(R.id.lvw_charge_start);
		// The quit screen shows four rows. The last holds the time value carried in the bundle.
		assertEquals(4, rows.getAdapter().getCount());
		assertEquals(data.getString("time"), ((HashMap<?, ?>) rows.getAdapter().getItem(3)).get("info_value"));
	}
}
