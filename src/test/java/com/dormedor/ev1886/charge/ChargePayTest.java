/*
 * Exercises ChargePayActivity against the logged-in user's server session. Each test opens the pay
 * screen the way the bill detail's paySubmit does, calls chargePay, and reads the result screen
 * that starts. WeChat and Alipay outcomes are steered through static result setters on
 * WXAPIFactory and PayTask. Each test restores the default in a finally block, because the setting
 * is static and would otherwise carry into later tests. A zero-amount bill skips both channels and
 * is marked settled on the server.
 */
package com.dormedor.ev1886.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.alipay.sdk.app.PayTask;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/** J23: paying a finished charge online. */
public class ChargePayTest extends AppTest {

	/** J23: the account check, a rating, then WeChat: unpaid, and paid once the stand-in is told to pay. */
	@Test
	public void j23WechatPaymentAndRating() throws Exception {
		login("13900139000", "654321");
		final JSONObject bill = ServerCalls.newestTrade();// finished, unpaid 12.00
		ChargePayActivity pay = payScreen(bill);
		// The received-amount label is the bill's two-decimal amount followed by 元.
		assertEquals("12.00元", ((TextView) pay.findViewById(R.id.txt_rcv_amt)).getText().toString());
		pay.check(null);
		// check reports through a toast from background work, so the toast text is polled. false
		// is the result expected for this account.
		waitFor("the check", () -> "检查结果为：false".equals(ShadowToast.getTextOfLatestToast()));
		pay.doGoodReview(null);
		// doGoodReview stores review "0" on the trade, which is read back through the trade list
		// rather than from the screen.
		waitFor("the rating", () -> "0".equals(ServerCalls.newestTrade().getString("review")));

		// Checking the WeChat radio button makes chargePay take the WeChat channel instead of
		// Alipay.
		pay.findViewById(R.id.rb_wechat).performClick();
		pay.chargePay(null);
		// The first started intent is the WeChat callback screen, and only once it is launched
		// does it start the result screen; hence two nextStarted reads.
		Intent result = nextStarted(launch(nextStarted(pay)));// WeChat answers through WXPayEntryActivity
		assertEquals(PayResultFailActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("订单支付失败", result.getStringExtra("msg"));
		// Pay result 0 makes the callback start the success screen. The -1 restored below is the
		// value that produced the failure just checked.
		WXAPIFactory.setPayResult(0);
		try {
			pay.chargePay(null);
			result = nextStarted(launch(nextStarted(pay)));
		} finally {
			WXAPIFactory.setPayResult(-1);
		}
		assertEquals(PayResultSuccActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("12.00", result.getStringExtra("amt"));
		assertEquals(bill.getString("tradeno"), result.getStringExtra("tradeno"));
		// The pay screen is checked to finish only on the success path.
		assertTrue(pay.isFinishing());
	}

	/**
	 * A charge stopped with no monitor polls yields a 0.00 bill. chargePay then starts the success
	 * screen directly, with no SDK round trip, and the server records ispay "99".
	 */
	@Test
	public void aZeroBillIsSettledWithoutPaying() throws Exception {
		login();
		// Zero polls means no monitor request is ever posted for this trade before it is stopped.
		String tradeno = ServerCalls.startCharge(0);
		ServerCalls.post("a/app/trade/stopchg", "tradeno", tradeno, "stakeno", ServerCalls.STAKE);
		ChargePayActivity pay = payScreen(ServerCalls.newestTrade());
		pay.chargePay(null);
		Intent result = nextStarted(pay);
		assertEquals(PayResultSuccActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("0.00", result.getStringExtra("amt"));
		assertEquals("99", ServerCalls.newestTrade().getString("ispay"));
		assertTrue(pay.isFinishing());
	}

	@Test
	public void alipayResultCodes() throws Exception {
		login("13900139000", "654321");
		ChargePayActivity pay = payScreen(ServerCalls.newestTrade());
		try {
			// Each row pairs a status to set with the failure message expected. A null status
			// leaves PayTask at whatever it already holds.
			String[][] failures = { { null, "订单支付失败" }, { "6002", "网络连接出错" } };// null: as the stand-in answers (4000)
			for (String[] failure : failures) {
				if (failure[0] != null) {
					PayTask.setResultStatus(failure[0]);
				}
				pay.chargePay(null);
				Intent result = nextStarted(pay);
				assertEquals(PayResultFailActivity.class.getName(), result.getComponent().getClassName());
				assertEquals(failure[1], result.getStringExtra("msg"));
			}
			// Status 8000 is checked only through its toast 支付结果确认中; no result intent is read for
			// it.
			PayTask.setResultStatus("8000");
			pay.chargePay(null);
			waitFor("支付结果确认中", () -> "支付结果确认中".equals(ShadowToast.getTextOfLatestToast()));
			PayTask.setResultStatus("9000");
			pay.chargePay(null);
			Intent result = nextStarted(pay);
			assertEquals(PayResultSuccActivity.class.getName(), result.getComponent().getClassName());
			assertEquals("12.00", result.getStringExtra("amt"));
			assertTrue(pay.isFinishing());
		} finally {
			// Reset to 4000 so that other tests calling PayTask see the same default this one
			// started from.
			PayTask.setResultStatus("4000");
		}
	}

	/** The payment screen as the scanned bill's 去支付 opens it. */
	private static ChargePayActivity payScreen(JSONObject bill) throws Exception {
		// The bill goes in as a JSON string under data, and paySubmit's started intent is launched
		// as the pay screen.
		StakeChgDetailActivity detail = launch(StakeChgDetailActivity.class, new Intent().putExtra("data", bill.toString()));
		detail.paySubmit(null);
		return (ChargePayActivity) launch(nextStarted(detail));
	}
}
