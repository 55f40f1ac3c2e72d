/*
 * Exercises the trade screens opened from the user centre: the paged history list, a trade's
 * detail with rating and payment, the card list, and the rules that block paying an open trade or
 * rating a paid one. Trades are created through ServerCalls and results read back from the server;
 * list rows are counted without the pull-down header and the paging footer.
 */
package com.dormedor.ev1886.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;
import com.dormedor.ev1886.user.UserCenterActivity;
import com.dormedor.ev1886.utils.PullDownListView;

/** J20 charge history and detail, J21 charge cards, and the rules of paying and rating a trade. */
public class ChargeHistoryTest extends AppTest {

	/** J20: the user centre's 充电记录 lists the trades; a row opens the trade, which is rated and settled. */
	@Test
	public void j20HistoryRowOpensTheTradeToRateAndSettle() throws Exception {
		UserCenterActivity centre = userCenter();
		// Starts a charge for 0.5 kWh; stopping it leaves an unpaid trade.
		String tradeno = ServerCalls.startCharge(2);// 0.5 kWh
		ServerCalls.post("a/app/trade/stopchg", "tradeno", tradeno, "stakeno", ServerCalls.STAKE);
		ChargeListActivity list = (ChargeListActivity) launch(menu(centre, "chghis"));
		final ListView lv = rows(list);
		// Two earlier trades plus this one.
		waitFor("3 trades", () -> rowCount(lv) == 3);
		// Adapter position 0 is the pull-down header, so position 1 is the newest trade and 2 the
		// one before.
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("流水号：" + tradeno, text(row, R.id.txt_Fee1));
		assertEquals("未支付", text(row, R.id.txt_trade_status));
		// The new trade has no card icon; the older one shows it, with a card number in the
		// address field.
		assertEquals(View.GONE, row.findViewById(R.id.img_chg_card).getVisibility());
		row = lv.getAdapter().getView(2, null, lv);
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_chg_card).getVisibility());
		assertEquals("8861010000000001", text(row, R.id.txt_trade_addr));

		// Clicks the first trade, past the header.
		lv.performItemClick(null, 1, 0);
		final ChargeDetailActivity detail = (ChargeDetailActivity) launch(nextStarted(list));
		final String id = detail.getIntent().getStringExtra("id");
		// The detail loads asynchronously; the pay panel appears once it has.
		waitFor("the pay panel", () -> detail.findViewById(R.id.lvw_pay_submit).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_pay_submit).getVisibility());
		detail.doGoodReview(null);
		// An unpaid trade takes a rating before payment.
		waitFor("the rating", () -> "0".equals(trade(id).getString("review")));
		detail.paySubmit(null);
		Intent result = nextStarted(detail);
		assertEquals(PayResultSuccActivity.class.getName(), result.getComponent().getClassName());
		assertEquals("0.60", result.getStringExtra("amt"));
		// Paid trades read "99" on the server, and the balance drops from 100.00 by 0.60.
		assertEquals("99", trade(id).getString("ispay"));
		assertEquals("99.40", ServerCalls.post("a/app/usr/account/balance").getString("amt"));
	}

	/** J21: the user centre's 充值卡 lists the user's cards. */
	@Test
	public void j21CardsAreListed() throws Exception {
		ChargeCardActivity cards = (ChargeCardActivity) launch(menu(userCenter(), "card"));
		final ListView lv = rows(cards);
		// Header and footer excluded, two card rows.
		waitFor("2 cards", () -> rowCount(lv) == 2);
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("No.8861010000000001", text(row, R.id.txt_card_no));
		assertEquals("200.00", text(row, R.id.txt_card_fee));
	}

	@Test
	public void anOpenTradeOffersTheMonitorInsteadOfPaying() throws Exception {
		login();
		// Left running, so the trade is still open.
		String tradeno = ServerCalls.startCharge(0);
		JSONObject trade = ServerCalls.newestTrade();
		final ChargeDetailActivity detail = launch(ChargeDetailActivity.class,
				new Intent().putExtra("id", trade.getString("id")));
		waitFor("the pay panel", () -> detail.findViewById(R.id.lvw_pay_submit).getVisibility() == View.VISIBLE);
		// An open trade shows the monitor button in place of pay.
		assertEquals(View.GONE, detail.findViewById(R.id.btn_pay_submit).getVisibility());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_moni_submit).getVisibility());
		detail.moniSubmit(null);
		Intent monitor = nextStarted(detail);
		assertEquals(ChargeMonitorActivity.class.getName(), monitor.getComponent().getClassName());
		assertEquals(tradeno, monitor.getStringExtra("tradeno"));

		// the same bill scanned at the stake is refused as well
		StakeChgDetailActivity bill = launch(StakeChgDetailActivity.class, new Intent().putExtra("data", trade.toString()));
		bill.paySubmit(null);
		assertEquals("充电尚未完毕，不能进行支付结算", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(bill).getNextStartedActivity());
	}

	@Test
	public void aPaidTradeHidesPayingAndTakesNoRating() throws Exception {
		login();
		final String id = ServerCalls.newestTrade().getString("id");// paid ("99"), not rated
		final ChargeDetailActivity detail = launch(ChargeDetailActivity.class, new Intent().putExtra("id", id));
		waitFor("the trade", () -> text(detail.getWindow().getDecorView(), R.id.txt_stake_no).length() > 0);
		assertEquals(View.GONE, detail.findViewById(R.id.lvw_pay_submit).getVisibility());
		// Counted so that the two votes can be shown to open no dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		detail.doGoodReview(null);
		detail.doBadReview(null);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		// No vote was stored.
		assertEquals("", trade(id).getString("review"));
	}

	@Test
	public void pagingStopsOnAShortPage() throws Exception {
		login("13700137000", "111111");
		// Twelve finished trades: one page of ten plus a short page of two.
		for (int i = 0; i < 12; i++) {
			String tradeno = ServerCalls.startCharge(0);
			ServerCalls.post("a/app/trade/stopchg", "tradeno", tradeno, "stakeno", ServerCalls.STAKE);
		}
		final ListView lv = rows(launch(ChargeListActivity.class, new Intent()));
		waitFor("a full first page", () -> rowCount(lv) == 10);
		// A full page keeps the 加载更多 footer.
		assertEquals(1, lv.getFooterViewsCount());
		// The last adapter position is the footer view itself; clicking it runs its load-more
		// listener.
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();// 加载更多
		waitFor("the second page", () -> rowCount(lv) == 12);
		// A page shorter than ten ends paging and removes the footer.
		assertEquals(0, lv.getFooterViewsCount());
	}

	private static ListView rows(Activity activity) {
		// The inner list of the PullDownListView that both list screens use.
		return ((PullDownListView) activity.findViewById(R.id.card_bind_list)).mListView;
	}

	private static int rowCount(ListView lv) {
		// getCount includes the header and any footer, so both are subtracted: 10 trades with a
		// footer give 12 − 1 − 1 = 10.
		return lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static JSONObject trade(String id) throws Exception {
		// Reads the server's copy of one trade by id.
		return ServerCalls.post("a/app/trade/tradedetail", "id", id).getJSONObject("data");
	}
}
