/*
 * Checks the top-up screen: the real amount derived from the typed amount and the account's rate,
 * payment of one order through Alipay and then WeChat, refusal of empty, partial or zero amounts,
 * and the pay-again entry when the balance request fails. ready() waits for the balance text, so
 * the rate has loaded before any amount is typed. The created order is read back with a direct
 * account/list request.
 */
package com.dormedor.ev1886.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;
import com.dormedor.ev1886.charge.PayResultFailActivity;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.wxapi.WXPayEntryActivity;

/** J30: top-up from the user centre, paid through the Alipay and WeChat stand-ins (both unpaid). */
public class DepositTest extends AppTest {

	private static DepositActivity ready(DepositActivity deposit) {
		TextView balance = (TextView) deposit.findViewById(R.id.txt_account_balance);
		waitFor("balance", () -> "100.00".equals(balance.getText().toString()));
		return deposit;
	}

	@Test
	public void j30TopUpAtTheRateEndsUnpaid() throws Exception {
		DepositActivity deposit = ready((DepositActivity) launch(menu(userCenter(), "deposit")));
		((EditText) deposit.findViewById(R.id.txt_account_money)).setText("33.33");
		// real amount = amount x rate 0.98, two decimals: 32.6634 -> 32.66
		assertEquals("32.66", ((TextView) deposit.findViewById(R.id.txt_real_money)).getText().toString());

		deposit.chargePay(null); // Alipay is checked; the stand-in answers 4000
		Intent fail = nextStarted(deposit);
		assertEquals(PayResultFailActivity.class.getName(), fail.getComponent().getClassName());
		assertEquals("订单支付失败", fail.getStringExtra("msg"));
		// Index 0 is the order just created, because the list comes newest first.
		JSONObject order = new JSONObject(WebHepler.postData(AppHelper.HTTPRUL + "a/app/usr/account/list", null)
				.ResponseText).getJSONArray("data").getJSONObject(0);
		assertEquals("33.33 32.66 01",
				order.getString("rcvamt") + " " + order.getString("realamt") + " " + order.getString("paystatus"));

		deposit.findViewById(R.id.rb_wechat).performClick();
		// The WeChat branch starts WXPayEntryActivity, whose static tradeno and fee hold the order
		// just sent; fee is the typed 33.33, not the real 32.66.
		deposit.chargePay(null); // the same order again, through WeChat (answers unpaid)
		WXPayEntryActivity wx = (WXPayEntryActivity) launch(nextStarted(deposit));
		assertEquals(order.getString("payno"), WXPayEntryActivity.tradeno);
		assertEquals("33.33", WXPayEntryActivity.fee);
		// a top-up ("card") that is not paid leaves the WeChat result page open, with no result screen
		assertFalse(wx.isFinishing());
		assertNull(shadowOf(wx).getNextStartedActivity());
	}

	@Test
	public void emptyZeroOrNonNumberAmountIsRefusedBeforeAnyRequest() throws Exception {
		login();
		DepositActivity deposit = ready(launch(DepositActivity.class, new Intent()));
		// With the amount field empty, chargePay shows the confirm-amount toast, while "." and "0"
		// get the validity toast instead.
		deposit.chargePay(null);
		assertEquals("请确认金额，然后开始支付", ShadowToast.getTextOfLatestToast());
		((EditText) deposit.findViewById(R.id.txt_account_money)).setText("."); // a number being typed
		assertEquals("", ((TextView) deposit.findViewById(R.id.txt_real_money)).getText().toString());
		deposit.chargePay(null);
		assertEquals("请确认支付金额有效，然后重新支付", ShadowToast.getTextOfLatestToast());
		((EditText) deposit.findViewById(R.id.txt_account_money)).setText("0");
		deposit.chargePay(null);
		waitFor("idle", () -> true);
		assertEquals("请确认支付金额有效，然后重新支付", ShadowToast.getTextOfLatestToast());
		// every request path shows the progress dialog first
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		assertNull(shadowOf(deposit).getNextStartedActivity());
	}

	@Test
	public void payAgainShowsTheRealAmountWhenTheBalanceFails() throws Exception {
		// not logged in: the balance request is refused, and the rate stays 1.00
		DepositActivity deposit = launch(DepositActivity.class,
				new Intent().putExtra("payno", "202405020900000002").putExtra("amt", "50.0"));
		waitFor("balance refused", () -> "未登录".equals(ShadowToast.getTextOfLatestToast()));
		// 50.0 x 1.00 gives 50.00, formatted to two decimals as in the rate case.
		assertEquals("50.00", ((TextView) deposit.findViewById(R.id.txt_real_money)).getText().toString());
	}
}
