/*
 * Shows a paged list of messages kept in the local SQLite table ln_cs_msg, filled from a server
 * list call, and lets the user copy or delete one row or clear them all. Three worker threads
 * (first load, pull-to-refresh, load-more) lock on the activity, optionally sync server rows into
 * the table, read one page through obtainMsgInfo, which advances the shared offset start, and post
 * that page to msgHandler. On the UI thread the handler switches between the list and the no-data
 * layout and appends the page through updateView. Single delete and clear-all write the table
 * directly from click listeners and edit msgList to match.
 */
package com.dormedor.ev1886.msg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomHandler;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.utils.PullDownListView;
import com.dormedor.ev1886.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 消息中心
 * 
 */
public class MessageActivity extends BaseActivity implements PullDownListView.OnRefreshListioner {

	private ListView msgListView = null;
	private SimpleAdapter msgAdapter = null;
	/**
	 * Backing list of msgAdapter, changed on the UI thread only: by the handler, and by the delete
	 * and clear listeners.
	 */
	private ArrayList<HashMap<String, Object>> msgList;
	/**
	 * Replaced by each obtainMsgInfo call; posted messages carry the list object itself, so the
	 * handler appends the page that was read even after a later call replaces the field.
	 */
	private ArrayList<HashMap<String, Object>> tempList;

	// 分页条目个数设置
	private int start = 0;
	/**
	 * Page size for the SQL limit, and the row count at which updateView keeps load-more on.
	 */
	private int limit = 10;

	/**
	 * Holds the long-press action dialog so its listeners and the handler can dismiss it.
	 */
	private Dialog dialog = null;// 提示消息操作
	private LinearLayout nodataLL = null;
	/**
	 * Set on each long press and read by the copy and delete listeners of that dialog.
	 */
	private int listIndex;// 当前所选的条目下标
	private CustomHandler<MessageActivity> msgHandler = null;
	private PullDownListView mPullDownView;

	/**
	 * Page messages carry the row count in arg1 and the page's rows in obj; EXCEPTION carries an
	 * error text.
	 */
	private static final int MSG_ROWNUM = 0;// 返回消息数量标识
	private static final int MSG_REFRESH = 1;// 刷新动作标识
	private static final int MSG_MORE = 2;// 加载更多标识
	private static final int MSG_DELETE = 3;// 删除消息标识
	private static final int EXCEPTION = 4;// 抛出异常引发提示
	
	// 小红点
	public BadgeView img_msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_list);
		// Must run before the worker below starts, since the worker posts to msgHandler.
		initHandler();

		// 无数据呈现
		nodataLL = (LinearLayout) findViewById(R.id.ll_no_data);

		// 小红点初始化
		img_msg = new BadgeView(this, findViewById(R.id.info_rightTop));
		img_msg.setBackgroundResource(R.drawable.widget_count_bg);
		img_msg.setIncludeFontPadding(false);
		img_msg.setGravity(Gravity.CENTER);
		img_msg.setTextSize(8);
		img_msg.setTextColor(Color.WHITE);

		// 加载提示本地的代办信息列表
		new Thread(new Runnable() {
		
			@Override
			public void run() {
				// start is still 0 here, so this loads the newest page. Workers take turns, as
				// they share start and tempList.
				synchronized (MessageActivity.this) {
					synMsg2DB();
					int rownum = obtainMsgInfo();
					// Row count travels in arg1 and the page list in obj, the layout the handler
					// expects.
					msgHandler.obtainMessage(MSG_ROWNUM, rownum, 0, tempList).sendToTarget();
				}
			}
		}).start();

		// 获取列表所在的Layout
		mPullDownView = (PullDownListView) findViewById(R.id.msg_list);
		// Routes pull-down and load-more gestures to onRefresh and onLoadMore.
		mPullDownView.setRefreshListioner(this);
		msgListView = mPullDownView.mListView;
		msgList = new ArrayList<>();

		// These keys match the map keys built in obtainMsgInfo: content fills txt_Title and time
		// fills txt_Fee1.
		String[] from = { "content","time"};
		int[] to = { R.id.txt_Title, R.id.txt_Fee1};
		// 创建SimpleAdapter适配器将数据绑定到item显示控件上
		msgAdapter = new SimpleAdapter(this, msgList, R.layout.msg_list_item,
				from, to);
		msgListView.setAdapter(msgAdapter);

		// 为列表注册长按事件
		msgListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@SuppressLint("InflateParams")
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Adapter positions run one ahead of msgList, so position 3 maps to msgList index
				// 2.
				listIndex = position-1;

				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View manageView = inflater.inflate(R.layout.msg_manage, null);

				TextView msgCopy = (TextView) manageView
						.findViewById(R.id.txt_msg_copy);
				msgCopy.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// 得到剪贴板管理器
						ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						// Copies the text shown for that row.
						cmb.setText((String) msgList.get(listIndex).get("content"));
						dialog.dismiss();
					}
				});

				TextView msgDel = (TextView) manageView
						.findViewById(R.id.txt_msg_del);
				msgDel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						SQLiteDatabase db = null;
						DatabaseHelper dbHelper = null;
						try {
							// The row's id string from the table is the delete key.
							HashMap<String, Object> item = msgList
									.get(listIndex);
							dbHelper = new DatabaseHelper(MessageActivity.this,
									"evcg_db");
							db = dbHelper.getWritableDatabase();
							db.beginTransaction();
							db.execSQL("delete from ln_cs_msg where id = ?",
									new Object[] { item.get("id") });
							db.setTransactionSuccessful();
							db.endTransaction();
							// The adapter is refreshed when MSG_DELETE reaches the handler.
							msgList.remove(listIndex);
							// The next page starts one row earlier, as this row left the table.
							start--;
							msgHandler.sendEmptyMessage(MSG_DELETE);
						} catch (Exception e) {
							Toast.makeText(MessageActivity.this,
									"删除提醒信息出现异常，请重试", Toast.LENGTH_SHORT)
									.show();
						} finally {
							if (db != null)
								db.close();
							if (dbHelper != null)
								dbHelper.close();
						}
						// Runs whether or not the delete succeeded.
						dialog.dismiss();
					}
				});

				TextView msg_cancel = (TextView) manageView
						.findViewById(R.id.txt_msg_cancel);
				msg_cancel.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				AlertDialog.Builder builder = new AlertDialog.Builder(
						MessageActivity.this);
				builder.setInverseBackgroundForced(true);
				builder.setView(manageView);
				dialog = builder.show();
				// Returning true consumes the long press.
				return true;
			}
		});
	}

	/**
	 * 注册消息处理器
	 */
	private void initHandler() {
		msgHandler = new CustomHandler<MessageActivity>(this) {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				// When the reference yields null, the message is dropped without touching any
				// view.
				MessageActivity instance = getReference().get();
				if (instance != null) {
					switch (msg.what) {
					// Result of the first load in onCreate.
					case MSG_ROWNUM:
						// 切换页面
						if (dialog != null)
							dialog.dismiss();
						if (msg.obj != null) {
							// 判断是否有消息信息
							int rownum = msg.arg1;
							// A page of zero rows shows the no-data layout and hides the list.
							if (rownum <= 0) {
								nodataLL.setVisibility(View.VISIBLE);
								mPullDownView.setVisibility(View.GONE);
							} else {
								nodataLL.setVisibility(View.GONE);
								mPullDownView.setVisibility(View.VISIBLE);
							}
							updateView(msg.arg1, (ArrayList<HashMap<String, Object>>) msg.obj);
						}
						break;
					// Same visibility rule as the first load, then the badge is cleared.
					case MSG_REFRESH: // 刷新操作()

						if (dialog != null)
							dialog.dismiss();
						if (msg.obj != null) {
							int rownum = msg.arg1;
							if (rownum <= 0) {
								nodataLL.setVisibility(View.VISIBLE);
								mPullDownView.setVisibility(View.GONE);
							} else {
								nodataLL.setVisibility(View.GONE);
								mPullDownView.setVisibility(View.VISIBLE);
							}
							
							// 更新小红点
							img_msg.setText("");
							img_msg.hide();
							
							// Cleared before appending, so the refreshed first page replaces the
							// old rows and is not added after them.
							msgList.clear();
							mPullDownView.onRefreshComplete();
							updateView(msg.arg1, (ArrayList<HashMap<String, Object>>) msg.obj);

						}
						break;
					case MSG_MORE: // 加载更多动作()
						if (dialog != null)
							dialog.dismiss();

						if (msg.obj != null) {
							// Ends the load-more indicator, then appends the next page after the
							// rows already shown.
							mPullDownView.onLoadMoreComplete();
							updateView(msg.arg1, (ArrayList<HashMap<String, Object>>) msg.obj);
						}
						break;
					case MSG_DELETE: // 删除消息操作
						// Only redraws; the row was already removed from msgList by the delete
						// listener.
						if (msgList != null)
							msgAdapter.notifyDataSetChanged();
						break;
					case EXCEPTION:
						// Error text from any worker is shown only when it is non-empty.
						if (msg.obj != null
								&& !StringUtils.isEmpty(msg.obj.toString()))
							Toast.makeText(MessageActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT)
									.show();
						break;
					}
				}
			}
		};
	}

	/**
	 * Runs on the UI thread and appends the page that a message carried. ret_rownum is the row
	 * count of that page: with limit 10, a page of 10 keeps load-more on, and a page of 7 turns it
	 * off.
	 */
	private void updateView(int ret_rownum, ArrayList<HashMap<String, Object>> rows) {
		if (ret_rownum >= limit)
			mPullDownView.setMore(true);
		else
			mPullDownView.setMore(false);

		// Appends rather than replaces; a refresh relies on the clear done before this call.
		msgList.addAll(rows);
		msgAdapter.notifyDataSetChanged();
	}

	/**
	 * 获取系统提示信息个数
	 * 
	 * @return 提示的个数
	 */
	public int obtainMsgInfo() {
		// Called from worker threads, one at a time. Reads one page, newest first, starting at
		// offset start, and advances start once per row read so the next call continues after it.
		// After a full first page start is 10, so the next query ends in "limit 10,10". On failure
		// the rows read so far are kept, and an EXCEPTION message is posted.
		int rownum = 0;
		tempList = new ArrayList<>();
		SQLiteDatabase db = null;
		DatabaseHelper dbHelper = null;
		Cursor cursor = null;
		try {
			dbHelper = new DatabaseHelper(MessageActivity.this,
					"evcg_db");
			db = dbHelper.getReadableDatabase();
			// Paging rides in the orderBy argument: with start 0 and limit 10 the clause is "time
			// desc limit 0,10".
			cursor = db.query("ln_cs_msg", new String[] { "id", "content",
					"time" }, null, null, null, null, "time desc limit "
					+ start + "," + limit);
			while (cursor.moveToNext()) {
				HashMap<String, Object> map = new HashMap<>();
				map.put("id", cursor.getString(cursor.getColumnIndex("id"))); // 唯一标识
				map.put("content",
						cursor.getString(cursor.getColumnIndex("content")));// 内容
				map.put("time", cursor.getString(cursor.getColumnIndex("time")));// 时间
				tempList.add(map);
				rownum++;
				start++;
			}

		} catch (Exception e) {
			// Runs on the worker thread, so the error is posted to the handler and not shown here.
			msgHandler.obtainMessage(EXCEPTION,"获取消息失败，请重试!")
					.sendToTarget();
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
			if (dbHelper != null)
				dbHelper.close();
		}
		// Zero when the table is empty or the query failed before any row.
		return rownum;
	}

	/**
	 * Posts the list request with no parameters, then writes each element of the response's data
	 * array into ln_cs_msg inside one transaction. On a failed response, or a success field that
	 * is not the string "true", it posts the error text as EXCEPTION and returns before opening
	 * the database. The caller holds the activity lock, so start is not read or changed meanwhile.
	 */
	private void synMsg2DB() {
		SQLiteDatabase db = null;
		DatabaseHelper dbHelper = null;
		JSONArray dataArray = new JSONArray();
		try {
			// 调用前置服务器获取消息列表
			WebHelperResponse respone = WebHepler.postData(
					AppHelper.HTTPRUL + "a/app/msg/list", null);
			if (!respone.IsOk) {// 获取失败
				msgHandler.obtainMessage(EXCEPTION, respone.ErrMsg)
							.sendToTarget();
				return;
			} else { // 获取成功，写本地数据库
				String msg = respone.ResponseText;
				JSONObject jsonObject = new JSONObject(msg);
				// success is read as a string, so only the exact text "true" counts.
				String success = jsonObject.getString("success");
				if (!"true".equals(success)) {
					msgHandler.obtainMessage(EXCEPTION,
								jsonObject.getString("message")).sendToTarget();
					return;
				} else {
					dataArray = jsonObject.getJSONArray("data");
					dbHelper = new DatabaseHelper(MessageActivity.this,
							"evcg_db");
					db = dbHelper.getWritableDatabase();

					db.beginTransaction();
					for (int i = 0; i < dataArray.length(); i++) {
						String m_id = StringUtils.getString(
								dataArray.getJSONObject(i), "id");
						String m_content = StringUtils.getString(
								dataArray.getJSONObject(i), "content");
						String m_createtime = StringUtils.getString(
								dataArray.getJSONObject(i), "createtime");
						// createtime is stored in the time column, the one obtainMsgInfo sorts by.
						db.execSQL("insert into ln_cs_msg(id,content,time) values(?,?,?)",
								new Object[] { m_id, m_content, m_createtime });

					}
					// Marked successful only after every element is inserted.
					db.setTransactionSuccessful();
					db.endTransaction();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any parse or database error becomes one generic message.
			msgHandler.obtainMessage(EXCEPTION, "从服务器同步消息失败，请重试")
						.sendToTarget();
		} finally {
			// A failed entry leaves the transaction open; ending it here rolls it back.
			if (db != null && db.inTransaction())
				db.endTransaction();
			if (db != null)
				db.close();
			if (dbHelper != null)
				dbHelper.close();
		}
	}

	@Override
	public void onRefresh() {
		new Thread(new Runnable() {
			public void run() {
				synchronized (MessageActivity.this) {
					// Reset inside the lock, so a load-more waiting for the lock reads after the
					// new first page.
					start = 0;
					synMsg2DB();
					int rownum = obtainMsgInfo();
					msgHandler.obtainMessage(MSG_REFRESH, rownum, 0, tempList).sendToTarget();
				}
			}
		}).start();

	}

	@Override
	public void onLoadMore() {
		new Thread(new Runnable() {
			public void run() {
				synchronized (MessageActivity.this) {
					// No server sync here; it continues from the offset the previous page left in
					// start.
					int rownum = obtainMsgInfo();
					msgHandler.obtainMessage(MSG_MORE, rownum, 0, tempList).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * 返回按钮
	 * 
	 * @param view
	 */
	public void backBtn(View view) {
		// Unregisters this activity from the application's list before closing it.
		MainApplication.getInstance().removeActivity(this);
		finish();
	}

	/**
	 * 清空信息
	 * 
	 * @param view
	 */
	public void clearAll(View view) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要清空所有信息？");

		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				SQLiteDatabase db = null;
				DatabaseHelper dbHelper = null;
				try {
					dbHelper = new DatabaseHelper(MessageActivity.this,
							"evcg_db");
					db = dbHelper.getWritableDatabase();
					db.beginTransaction();
					// Removes every stored message, not only the rows loaded into the list.
					db.execSQL("delete from ln_cs_msg");
					db.setTransactionSuccessful();
					db.endTransaction();
					// Load-more is turned off since nothing is left to page through.
					mPullDownView.setMore(false);
					msgList.clear();
					msgAdapter.notifyDataSetChanged();

				} catch (Exception e) {
					e.printStackTrace();
					// The failure goes through the handler, which shows it as a toast.
					msgHandler.obtainMessage(EXCEPTION,
									"清空消息失败，请重试！").sendToTarget();
				} finally {
					if (db != null)
						db.close();
					if (dbHelper != null)
						dbHelper.close();
				}
			}
		});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Cancel only closes the prompt; table and list stay as they are.
						dialog.cancel();
					}
				});
		builder.show();
	}
}
