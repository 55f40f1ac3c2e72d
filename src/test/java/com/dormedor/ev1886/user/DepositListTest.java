/*
 * Drives the top-up history screen end to end: the list, a row's detail screen with its pay,
 * cancel and delete buttons, and a refresh racing a page load. Helpers read rows through the
 * PullDownListView's inner ListView, where position 0 is the refresh header. open() records the
 * detail Intent in the opened field, so confirm() can hand the detail's result back to the list.
 * Statuses come from the row maps' "status" key, and detail values are looked up by their
 * "info_field" label.
 */
package com.dormedor.ev1886.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.Collections;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.testsupport.AppTest;
import com.dormedor.ev1886.utils.PullDownListView;

/** J31: top-up history, a row's detail with pay again, cancel and delete, and the list's refresh. */
public class DepositListTest extends AppTest {
	/**
	 * Set by open() and read by confirm(), so every confirm() must follow the open() of the same
	 * detail.
	 */
	private Intent opened;

	/**
	 * Waits until the list holds exactly count data rows, counted as getCount() minus the header
	 * minus any footers (12 entries with one footer give 10 rows), then returns the inner
	 * ListView.
	 */
	private static ListView rows(DepositListActivity list, int count) {
		ListView lv = ((PullDownListView) list.findViewById(R.id.list_rechg_list)).mListView;
		// position 0 is the pull-to-refresh header
		waitFor(count + " rows", () -> lv.getCount() - 1 - lv.getFooterViewsCount() == count);
		return lv;
	}

	private static Object status(ListView lv, int position) {
		return ((Map<?, ?>) lv.getItemAtPosition(position)).get("status");
	}

	/**
	 * Scans the detail's label/value list for the matching label and returns its value, or null
	 * when that row is absent; open() treats null as not loaded yet.
	 */
	private static String value(DepositDetailActivity detail, String field) {
		ListView lv = (ListView) detail.findViewById(R.id.lvw_charge_end);
		for (int i = 0; i < lv.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) lv.getItemAtPosition(i);
			if (field.equals(row.get("info_field"))) {
				return (String) row.get("info_value");
			}
		}
		return null;
	}

	/**
	 * Clicks the data row at position (1 is the newest) and launches the detail screen it starts.
	 */
	private DepositDetailActivity open(DepositListActivity list, int position) throws Exception {
		rows(list, 2).performItemClick(null, position, position);
		opened = nextStarted(list);
		DepositDetailActivity detail = (DepositDetailActivity) launch(opened);
		waitFor("detail", () -> value(detail, "交易状态:") != null);
		return detail;
	}

	/**
	 * Encodes the visibility of pay, cancel and delete, in that order, as + or -; for example
	 * "++-" means pay and cancel are shown and delete is hidden.
	 */
	private static String buttons(DepositDetailActivity d) {
		String s = "";
		for (int id : new int[] { R.id.btn_deposit_pay, R.id.btn_deposit_cancle, R.id.btn_deposit_delete }) {
			s += d.findViewById(id).getVisibility() == View.VISIBLE ? "+" : "-";
		}
		return s;
	}

	/** Taps the button, confirms, and hands the detail's result back to the list. */
	private void confirm(DepositDetailActivity detail, int button, DepositListActivity list) {
		detail.findViewById(button).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("detail closed", detail::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		shadowOf(list).receiveResult(opened, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
	}

	@Test
	public void j31UnpaidTopUpPaidAgainCancelledAndDeleted() throws Exception {
		DepositListActivity list = (DepositListActivity) launch(menu(userCenter(), "deposithis"));
		ListView lv = rows(list, 2);
		assertEquals("未支付", status(lv, 1)); // newest first
		assertEquals("已支付", status(lv, 2));

		DepositDetailActivity detail = open(list, 1);
		assertEquals("未支付", value(detail, "交易状态:")); // pay_status_01 of ev1886.properties
		assertEquals("++-", buttons(detail)); // "01": pay and cancel
		detail.findViewById(R.id.btn_deposit_pay).performClick();
		Intent pay = nextStarted(detail);
		assertEquals(DepositActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals("202405020900000002 50.0", pay.getStringExtra("payno") + " " + pay.getStringExtra("amt"));

		confirm(detail, R.id.btn_deposit_cancle, list);
		waitFor("list refreshed", () -> "已取消".equals(status(lv, 1)));

		detail = open(list, 1);
		assertEquals("--+", buttons(detail)); // "02": delete only
		confirm(detail, R.id.btn_deposit_delete, list);
		rows(list, 1);
		assertEquals("已支付", status(lv, 1));
	}

	@Test
	public void refreshWhileLoadMoreIsUnhandledShowsTheFirstPage() throws Exception {
		login();
		for (int i = 0; i < 9; i++) { // 11 top-ups: a full first page and one row more
			WebHepler.postData(AppHelper.HTTPRUL + "a/app/usr/account/alipay",
					Collections.singletonList(new BasicNameValuePair("amt", "1")));
		}
		DepositListActivity list = launch(DepositListActivity.class, new Intent());
		ListView lv = rows(list, 10);
		// Page 2 is fetched while page 1 is still shown, so the refresh that follows must replace
		// the rows rather than append page 2 or repeat page 1.
		joinWorkers(list::onLoadMore); // page 2 arrives, but the screen has not taken it yet
		joinWorkers(list::onRefresh);
		rows(list, 10);
		assertEquals(12, lv.getAdapter().getCount()); // header, page 1 neither lost nor doubled, footer
	}

	@Test
	public void paidTopUpOffersNoButtonAndShowsItsLabels() throws Exception {
		login();
		DepositDetailActivity detail = open(launch(DepositListActivity.class, new Intent()), 2);
		assertEquals("---", buttons(detail)); // "99": neither
		assertEquals("账户充值 支付宝 已支付",
				value(detail, "交易类型:") + " " + value(detail, "支付方式:") + " " + value(detail, "交易状态:"));
	}
}
