/*
 * Tests MessageActivity against its local ln_cs_msg table. The screen fetches messages from the
 * server, saves them and lists them newest first, ten rows per page, in a PullDownListView with a
 * header at position 0. The helpers read the table and the adapter, so each test can check that
 * the list and the stored rows agree. Long-press dialogs give copy and delete, and clearAll
 * empties both the table and the list. Load more, deleting in the middle of paging, and a refresh
 * that overlaps a load more are each covered.
 */
package com.dormedor.ev1886.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;
import com.dormedor.ev1886.utils.PullDownListView;

/** J34: the message centre, opened from the user centre's menu. */
public class MessageTest extends AppTest {

	/** Contents in ln_cs_msg, newest first. */
	static List<String> stored() {
		// Opens the same "evcg_db" database the app uses, so the result is exactly what the screen
		// saved.
		SQLiteDatabase db = new DatabaseHelper(context(), "evcg_db").getReadableDatabase();
		Cursor c = db.rawQuery("select content from ln_cs_msg order by time desc", null);
		List<String> r = new ArrayList<String>();
		while (c.moveToNext()) {
			r.add(c.getString(0));
		}
		// The cursor is closed before the database so no handle stays open into the next helper
		// call.
		c.close();
		db.close();
		return r;
	}

	/** Stores 消息1..消息n, each newer than the one before. */
	private static void store(int n) {
		SQLiteDatabase db = new DatabaseHelper(context(), "evcg_db").getWritableDatabase();
		for (int i = 1; i <= n; i++) {
			// The seconds field is i. With %02d it stays two digits for i up to 59, so the time
			// text sorts in the same order as i.
			db.execSQL("insert into ln_cs_msg(id,content,time) values(?,?,?)",
					new Object[] { "m" + i, "消息" + i, String.format("2024-06-01 10:00:%02d", i) });
		}
		db.close();
	}

	private static ListView list(MessageActivity a) {
		// mListView is the inner ListView that carries the header and footer.
		return ((PullDownListView) a.findViewById(R.id.msg_list)).mListView;
	}

	/** Contents the list shows, top down. */
	static List<String> listed(MessageActivity a) {
		// Unwraps the header adapter so that only content rows are read.
		SimpleAdapter s = (SimpleAdapter) ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < s.getCount(); i++) {
			r.add((String) ((Map<?, ?>) s.getItem(i)).get("content"));
		}
		return r;
	}

	/** Long-presses the list row at this position (0 is the refresh header) and picks an action. */
	private static void longPress(MessageActivity a, int position, int action) {
		ListView lv = list(a);
		// Calls the long-click listener directly with a null view; only the position matters.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, 0);
		// The action is a view inside the latest dialog, found by its id.
		ShadowDialog.getLatestDialog().findViewById(action).performClick();
		// Runs what the action posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void j34OpensFromUserCentreFetchesRefreshesAndCopies() throws Exception {
		// The "message" row of the user-centre menu opens this screen while logged in.
		final MessageActivity a = (MessageActivity) launch(menu(userCenter(), "message"));
		waitFor("server messages listed", () -> listed(a).size() == 2);
		assertEquals(Arrays.asList("您的充电卡8861010000000002余额不足50元，请及时充值", "欢迎使用电动汽车助手"), listed(a));
		// The list matching the table shows that the fetched messages were saved in the same
		// order.
		assertEquals(listed(a), stored());
		assertEquals(View.VISIBLE, a.img_msg.getVisibility());

		// The new message exists only on the server, so a refresh must fetch it.
		server.addMessage(USER, "充电桩已空闲");
		PullDownListView pull = (PullDownListView) a.findViewById(R.id.msg_list);
		// A pull of 390 px from y 10 to y 400 starts a refresh.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 400, 0));
		waitFor("refreshed", () -> listed(a).size() == 3);
		// The newest message goes to the top.
		assertEquals("充电桩已空闲", listed(a).get(0));
		assertEquals(View.GONE, a.img_msg.getVisibility());

		// Position 1, just below the header, is the top row: the message added by the refresh.
		longPress(a, 1, R.id.txt_msg_copy);
		assertEquals("充电桩已空闲", ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
	}

	@Test
	public void loadMoreReadsTheNextTenRows() {
		// 25 rows are more than two full pages, so the first page is exactly 10.
		store(25);
		final MessageActivity a = launch(MessageActivity.class, new Intent());
		waitFor("first page", () -> listed(a).size() == 10);
		ListView lv = list(a);
		// The last position is the load-more footer; clicking it reads rows 11 to 20.
		lv.getAdapter().getView(lv.getCount() - 1, null, lv).performClick();
		waitFor("second page", () -> listed(a).size() == 20);
		assertEquals(stored().subList(0, 20), listed(a));
	}

	@Test
	public void loadMoreAfterADeleteContinuesAtTheNextRow() {
		store(25);
		final MessageActivity a = launch(MessageActivity.class, new Intent());
		waitFor("first page", () -> listed(a).size() == 10);
		// Deletes the top row, leaving 24 rows with 9 of them on screen.
		longPress(a, 1, R.id.txt_msg_del);
		ListView lv = list(a);
		lv.getAdapter().getView(lv.getCount() - 1, null, lv).performClick();
		// Load more continues right after the 9 rows shown, not at offset 10. 9 + 10 = 19 rows,
		// with none skipped.
		waitFor("second page", () -> listed(a).size() == 19);
		assertEquals(stored().subList(0, 19), listed(a));
	}

	@Test
	public void refreshWhileALoadMoreIsPendingShowsTheNewestPage() throws Exception {
		store(25);
		final MessageActivity a = launch(MessageActivity.class, new Intent());
		waitFor("first page", () -> listed(a).size() == 10);
		// joinWorkers lets each worker finish, but their results stay in the main looper's queue.
		joinWorkers(a::onLoadMore);
		joinWorkers(a::onRefresh);
		shadowOf(Looper.getMainLooper()).idle();
		// Once both queued results run, the list must end up on the newest ten, not on ten plus a
		// second page.
		assertEquals(stored().subList(0, 10), listed(a));
	}

	@Test
	public void deleteRemovesTheRowAndClearAllEmptiesTableAndList() {
		// Three rows, listed as 消息3, 消息2, 消息1.
		store(3);
		final MessageActivity a = launch(MessageActivity.class, new Intent());
		waitFor("rows listed", () -> listed(a).size() == 3);
		// Position 2 is the second row, 消息2, because the header takes position 0.
		longPress(a, 2, R.id.txt_msg_del);
		assertEquals(Arrays.asList("消息3", "消息1"), listed(a));
		assertEquals(listed(a), stored());

		a.clearAll(null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(listed(a).isEmpty());
		assertTrue(stored().isEmpty());
	}
}
