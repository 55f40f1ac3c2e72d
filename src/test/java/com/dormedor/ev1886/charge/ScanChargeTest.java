/*
 * Covers the path from scanning a stake's QR code to starting a charge, and supplies helpers the
 * other charge tests reuse. frame builds the camera preview bytes the zxing scanner decodes.
 * StakeDetailActivity receives the raw scanned text, looks the stake up on the server, and its
 * charge button starts ChargeStartActivity. That screen's monitor button opens
 * ChargeMonitorActivity with the trade and stake numbers. startCharge and monitorCharge replay
 * these steps for tests that need a running charge, and need a prior login.
 */
package com.dormedor.ev1886.charge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import com.dormedor.ev1886.MainActivity;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;
import com.dormedor.ev1886.zxing.activity.CaptureActivity;
import com.dormedor.ev1886.zxing.activity.ResultActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.QRCodeWriter;

/** J15 scan to charge, J16 charge start screen. */
public class ScanChargeTest extends AppTest {
	/**
	 * Scanned stake codes wrap this number in # on both sides.
	 */
	static final String STAKE = "1101000100000001";

	/** An NV21 preview frame of the camera's preview size whose Y plane holds a QR code of text. */
	static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		int side = Math.min(size.width, size.height);
		// The UTF-8 hint makes JSON or Chinese payloads encode byte for byte.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side,
				Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// Only the first width*height bytes, the Y plane, are written here.
				nv21[y * size.width + x] = (byte) (x < side && y < side && m.get(x, y) ? 0 : 255);
			}
		}
		return nv21;
	}

	/**
	 * Waits until the view shows exactly this text. It is used for values that background loads
	 * set later.
	 */
	static void waitText(final TextView view, final String text) {
		waitFor(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(view.getText().toString());
			}
		});
	}

	@Test
	public void j15ScanOpensStakeAndStartsCharging() throws Exception {
		login();
		// setup runs the launcher's full lifecycle. Clicking ll_main_chg then starts the zxing
		// CaptureActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.ll_main_chg).performClick();
		CaptureActivity capture = (CaptureActivity) launch(nextStarted(main));
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		// The scanner passes the decoded text unchanged, # marks included, to the stake screen
		// under result.
		shadowOf(camera).invokePreviewCallback(frame(camera, "#" + STAKE + "#"));
		Intent stake = nextStarted(capture);
		assertEquals("#" + STAKE + "#", stake.getStringExtra("result"));

		StakeDetailActivity detail = (StakeDetailActivity) launch(stake);
		// The stake code appears only after the server lookup returns, and is shown without the #
		// marks.
		waitText((TextView) detail.findViewById(R.id.txt_stake_code), STAKE);
		assertEquals("空闲", ((TextView) detail.findViewById(R.id.txt_stake_free)).getText().toString());
		// The stake must show 空闲 for the charge click to go on to ChargeStartActivity with the
		// stake number in its bundle.
		detail.chargeClick(null);
		Intent start = nextStarted(detail);
		assertEquals(ChargeStartActivity.class.getName(), start.getComponent().getClassName());
		assertEquals(STAKE, start.getBundleExtra("data").getString("stakeno"));
	}

	@Test
	public void j15UnknownStakeGoesToResult() throws Exception {
		login();
		StakeDetailActivity detail = launch(StakeDetailActivity.class,
				new Intent().putExtra("result", "#9999000100000001#"));
		Intent result = nextStarted(detail);
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		// A well-formed code whose number the server does not know yields a not-found message that
		// names the number.
		assertEquals("未找到编号为9999000100000001的充电桩", result.getStringExtra("str"));

		// a code too short for a stake number is shown as it was scanned
		detail = launch(StakeDetailActivity.class, new Intent().putExtra("result", "12345"));
		result = nextStarted(detail);
		assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("12345", result.getStringExtra("str"));
	}

	/** Starts a charge on the stake as the scanner's hand-over does; the intent of ChargeStartActivity. */
	static Intent startCharge() throws Exception {
		// This matches what the scanner hands over, so tests can start a charge without going
		// through the camera.
		StakeDetailActivity detail = launch(StakeDetailActivity.class,
				new Intent().putExtra("result", "#" + STAKE + "#"));
		waitText((TextView) detail.findViewById(R.id.txt_stake_code), STAKE);
		detail.chargeClick(null);
		return nextStarted(detail);
	}

	/** The monitor intent ChargeStartActivity's button starts for a new charge. */
	static Intent monitorCharge() throws Exception {
		ChargeStartActivity start = (ChargeStartActivity) launch(startCharge());
		start.findViewById(R.id.btn_charge_monitor).performClick();
		return shadowOf(start).getNextStartedActivity();
	}

	@Test
	public void j16StartScreenShowsRowsAndOpensMonitor() throws Exception {
		login();
		ChargeStartActivity start = (ChargeStartActivity) launch(startCharge());
		ListView rows = (ListView) start.findViewById(R.id.lvw_charge_start);
		// Five rows: row 0 holds the new trade number and row 1 the stake number.
		assertEquals(5, rows.getAdapter().getCount());
		String tradeno = (String) ((HashMap<?, ?>) rows.getAdapter().getItem(0)).get("info_value");
		assertEquals(STAKE, ((HashMap<?, ?>) rows.getAdapter().getItem(1)).get("info_value"));
		start.findViewById(R.id.btn_charge_monitor).performClick();
		Intent monitor = shadowOf(start).getNextStartedActivity();
		assertEquals(ChargeMonitorActivity.class.getName(), monitor.getComponent().getClassName());
		// The monitor receives the same trade number that the start screen listed in row 0.
		assertEquals(tradeno, monitor.getStringExtra("tradeno"));
		assertEquals(STAKE, monitor.getStringExtra("stakeno"));
	}
}
