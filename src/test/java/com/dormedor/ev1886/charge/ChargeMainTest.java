/*
 * Drives the charge hub and the pay scan under Robolectric. Each hub handler is called directly,
 * and the intent it starts is read back with nextStarted to check the target screen and the action
 * extra. The pay test logs in and takes the newest trade from the server. It encodes that trade's
 * JSON as a QR frame, feeds the frame to the scanner's camera callback, and follows the started
 * screens to the payment intent. Text that is not a bill lands on ResultActivity instead.
 */
package com.dormedor.ev1886.charge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.TextView;


import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;
import com.dormedor.ev1886.zbar.CaptureActivity;
import com.dormedor.ev1886.zbar.ResultActivity;

/** J22: the charge hub and its scans. */
public class ChargeMainTest extends AppTest {

	/**
	 * Handlers are called with a null view. Each nextStarted read is paired with the handler
	 * called just before it, so the asserted intent belongs to that button.
	 */
	@Test
	public void j22HubOpensItsScreens() throws Exception {
		ChargeMainActivity hub = launch(ChargeMainActivity.class, new Intent());
		hub.captureVerify(null);
		Intent scan = nextStarted(hub);
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		assertEquals("verify", scan.getStringExtra("action"));
		hub.capturePay(null);
		assertEquals("pay", nextStarted(hub).getStringExtra("action"));
		hub.chargeFlow(null);
		// The flow screen is launched rather than checked by class, so this line only requires
		// that it starts without throwing.
		launch(nextStarted(hub));
		hub.chargeMonitor(null);
		assertEquals(ChargeMonitorActivity.class.getName(), nextStarted(hub).getComponent().getClassName());
		hub.chargeList(null);
		assertEquals(ChargeListActivity.class.getName(), nextStarted(hub).getComponent().getClassName());
		// The help screen is launched directly, not through the hub, just to show that it opens.
		launch(ChargeHelpActivity.class, new Intent());
	}

	/** J22: the pay scan reads the bill off the stake's QR code and leads to the payment. */
	@Test
	public void j22PayScanLeadsToThePayment() throws Exception {
		login("13900139000", "654321");
		JSONObject bill = ServerCalls.newestTrade();// finished, unpaid 12.00
		// The whole trade JSON is the QR payload. The pay scan opens StakeChgDetailActivity, whose
		// paySubmit forwards tradeno, amt and addr to ChargePayActivity.
		StakeChgDetailActivity detail = (StakeChgDetailActivity) launch(scan("pay", bill.toString()));
		detail.paySubmit(null);
		Intent pay = nextStarted(detail);
		assertEquals(ChargePayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(bill.getString("tradeno"), pay.getStringExtra("tradeno"));
		assertEquals("12.00", pay.getStringExtra("amt"));
		assertEquals(bill.getString("addr"), pay.getStringExtra("addr"));

		// A pay-scan payload that is not bill JSON goes to ResultActivity, which shows the scanned
		// text unchanged in result_text.
		ResultActivity result = (ResultActivity) launch(scan("pay", "not a bill"));
		assertEquals("not a bill", ((TextView) result.findViewById(R.id.result_text)).getText().toString());
	}

	/** Shows the scanner a preview frame holding the text as a QR code; returns what it starts. */
	private static Intent scan(String action, String text) throws Exception {
		// The action extra picks verify or pay handling. The camera is read from a private field
		// by reflection, and the shadow delivers the frame synchronously, so the scanner has
		// started its next screen when this returns.
		CaptureActivity capture = launch(CaptureActivity.class, new Intent().putExtra("action", action));
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		shadowOf(camera).invokePreviewCallback(ScanChargeTest.frame(camera, text));
		return nextStarted(capture);
	}
}
