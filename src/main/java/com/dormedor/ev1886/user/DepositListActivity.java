/*
 * Shows a paged list of account deposit records fetched from the server, with pull-to-refresh,
 * load-more, and a detail screen for each row. Each fetch runs on a new worker thread that locks
 * the activity, calls obtainRechgInfo for one page, and posts that page to msgHandler. The handler
 * runs on the UI thread: it dismisses the progress dialog, switches to the no-data layout when
 * needed, and calls updateView to append the page to rechgList behind the adapter. The field start
 * holds the offset of the next page, and a refresh resets it to 0 before fetching. Request and
 * JSON failures are posted as EXCEPTION messages and shown as toasts.
 */
package com.dormedor.ev1886.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomHandler;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.utils.PullDownListView;
import com.dormedor.ev1886.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @ClassName: DepositListActivity
 * @Description: 账户充值列表
 */
public class DepositListActivity extends BaseActivity implements PullDownListView.OnRefreshListioner  {
	
	/**
	 * Message codes for msgHandler. For the three list messages, arg1 carries the page's row count
	 * and obj carries the page list.
	 */
	private static final int MSG_ROWNUM = 0;
	private static final int MSG_REFRESH = 1;
	private static final int MSG_MORE = 2;
	// 失败
	private static final int EXCEPTION = 3;

	private CustomProgressDialog dialog = null;

	private PullDownListView mPullDownView;
	private ListView rechgListView = null;
	private ArrayList<HashMap<String, Object>> rechgList;
	private ArrayList<HashMap<String, Object>> tempList;
	private SimpleAdapter rechgAdapter = null;

	/**
	 * start is the offset of the next page and limit is the page size. For example, start 20 with
	 * limit 10 requests pageNo 3.
	 */
	private int start = 0;
	private int limit = 10;
	
	private LinearLayout nodataLL = null;

	/** Handler */
	private CustomHandler<DepositListActivity> msgHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_deposit_list);
		
		initHandler();

		nodataLL = (LinearLayout) findViewById(R.id.ll_no_data);

		// 创建进度框
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		dialog.show();

		mPullDownView = (PullDownListView) findViewById(R.id.list_rechg_list);
		// 设置监听器
		mPullDownView.setRefreshListioner(this);

		rechgListView = mPullDownView.mListView;

		rechgList = new ArrayList<HashMap<String, Object>>();
		String[] names = new String[] { "payno", "realamt", "rcvamt", "time", "status" };
		rechgAdapter = new SimpleAdapter(DepositListActivity.this, rechgList, R.layout.lvw_deposit_item,
				names, new int[] { R.id.deposit_payno, R.id.deposit_realamt, R.id.deposit_rcvamt, R.id.deposit_time, R.id.deposit_status });
		rechgListView.setAdapter(rechgAdapter);

		rechgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position is shifted down by one to index rechgList, so row positions
				// in this list view are taken to start at 1.
				HashMap<String, Object> map = rechgList.get(position - 1);
				Intent in = new Intent(DepositListActivity.this, DepositDetailActivity.class);
				// Each row map keeps the record id, which no view shows, so the detail screen can
				// be opened for that record.
				in.putExtra("id", (String) map.get("id"));
				startActivityForResult(in,1);
			}
		});

		new Thread(new Runnable() {

			@Override
			public void run() {

				// One fetch at a time, so start and tempList belong to it; its page goes with its
				// message.
				synchronized (DepositListActivity.this) {
					int rownum = obtainRechgInfo();
					// tempList is posted by reference. The next fetch assigns a new list instead
					// of clearing this one, so the posted page stays as it was.
					msgHandler.obtainMessage(MSG_ROWNUM, rownum, 0, tempList).sendToTarget();
				}
			}
		}).start();
	}
	
	private void initHandler() {
		msgHandler = new CustomHandler<DepositListActivity>(this) {

			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {

				// Messages that arrive after the referenced activity is gone are dropped.
				DepositListActivity outer = getReference().get();
				if (outer == null) {
					return;
				}

				switch (msg.what) {
				case MSG_ROWNUM:

					if (dialog != null) {
						dialog.dismiss();
					}

					// arg1 is the row count and obj the page; a count of 0 switches to the no-data
					// layout.
					if (msg.obj != null) {

						int rownum = msg.arg1;
						// A row count of 0 also covers failed fetches, so an error leaves the
						// no-data layout showing behind its toast.
						if (rownum <= 0) {
							nodataLL.setVisibility(LinearLayout.VISIBLE);
							mPullDownView.setVisibility(PullDownListView.GONE);
						} else {
							nodataLL.setVisibility(LinearLayout.GONE);
							mPullDownView.setVisibility(PullDownListView.VISIBLE);
						}
						updateView(msg.arg1, (ArrayList<HashMap<String, Object>>) msg.obj);
					}
					break;
				case MSG_REFRESH:
					if (dialog != null) {
						dialog.dismiss();
					}

					if (msg.obj != null) {

						int rownum = msg.arg1;
						if (rownum <= 0) {
							nodataLL.setVisibility(LinearLayout.VISIBLE);
							mPullDownView.setVisibility(PullDownListView.GONE);
						} else {
							nodataLL.setVisibility(LinearLayout.GONE);
							mPullDownView.setVisibility(PullDownListView.VISIBLE);
						}

						// A refresh clears the old rows before appending, so the list then holds
						// only the first page.
						rechgList.clear();
						mPullDownView.onRefreshComplete();
						updateView(msg.arg1, (ArrayList<HashMap<String, Object>>) msg.obj);
					}
					break;
				// Load-more leaves visibility alone. An empty page appends nothing and turns off
				// further loading through updateView.
				case MSG_MORE:
					if (dialog != null) {
						dialog.dismiss();
					}

					if (msg.obj != null) {
						mPullDownView.onLoadMoreComplete();
						updateView(msg.arg1, (ArrayList<HashMap<String, Object>>) msg.obj);
					}
					break;
				case EXCEPTION:
					if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
						Toast.makeText(DepositListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			}
		};
	}

	private void updateView(int rownum, ArrayList<HashMap<String, Object>> page) {

		// More pages are offered only when the page came back full. For example, with limit 10, a
		// page of 7 rows is the last page.
		if (rownum >= limit) {
			mPullDownView.setMore(true);
		} else {
			mPullDownView.setMore(false);
		}

		rechgList.addAll(page);
		rechgAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request code 1 matches the row-click launch. RESULT_OK from the detail screen reloads
		// the list from the first page.
		case 1:
			switch (resultCode) {
			case Activity.RESULT_OK:
				
				new Thread(new Runnable() {

					public void run() {
						synchronized (DepositListActivity.this) {
							// 页码初始化
							start = 0;
							int rownum = obtainRechgInfo();
							msgHandler.obtainMessage(MSG_REFRESH, rownum, 0, tempList).sendToTarget();
						}
					}
				}).start();

				break;
			default:
				break;
			}
			break;
		}
	}

	/**
	 * obtainRechgInfo:(获取充值信息)
	 */
	@SuppressLint("UseValueOf")
	public int obtainRechgInfo() {

		int rownum = 0;

		// Filled here on the worker thread; the caller posts it with the row count, and updateView
		// merges it into rechgList on the handler side.
		tempList = new ArrayList<HashMap<String, Object>>();

		// 充值请求地址
		String urlStr = AppHelper.HTTPRUL + "a/app/usr/account/list";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		
		// The page number comes from the offset: start 0 gives page 1 and start 10 gives page 2.
		int  pageNo = start/limit+1;
		
		params.add(new BasicNameValuePair("pageNo", pageNo + "" ));
		params.add(new BasicNameValuePair("pageSize", limit + ""));
		
		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		
		if (respone.IsOk) {
			
			String msg = respone.ResponseText;

			JSONObject jsonObject;

			try {
				
				jsonObject = new JSONObject(msg);
				
				// A reply without rowCount returns 0 silently, with no toast.
				if (!jsonObject.has("rowCount")) {
					return rownum;
				} else {

					String rowCount = jsonObject.getString("rowCount");

					if (rowCount != null && !rowCount.equals("")) {
						
						// Once start reaches the server's total, no request data is read. start is
						// pinned to the total and 0 is returned. For example, rowCount 20 with
						// start 20 ends paging. rowCount 0 on a refresh gives the no-data layout.
						if (start >= new Integer(rowCount).intValue()) {
							start = new Integer(rowCount);
							return rownum;
						}

					}
					
					// Any success value other than "true" sends the server's message as a toast
					// and leaves tempList empty.
					String success = jsonObject.getString("success");
					
					if ("true".equals(success)) {
						
						JSONArray ja = jsonObject.getJSONArray("data");
						
						if (ja != null && ja.length() > 0) {
							
							for (int i = 0; i < ja.length(); i++) {
								
								HashMap<String, Object> tmpMap = new HashMap<String, Object>();
								tmpMap.put("id", ja.getJSONObject(i).getString("id"));
								tmpMap.put("payno", ja.getJSONObject(i).getString("payno"));
								tmpMap.put("rcvamt", "充值金额："+ ja.getJSONObject(i).getString("rcvamt") + "元");
								tmpMap.put("realamt", "实付金额：" + ja.getJSONObject(i).getString("realamt") + "元");
								tmpMap.put("time", "交易时间："+ ja.getJSONObject(i).getString("createt"));
								// Known paystatus codes map to status labels, and any other code
								// shows an empty status.
								if ( "01".equals( ja.getJSONObject(i).getString("paystatus")) ) {
									tmpMap.put("status","未支付");
								} else if ( "02".equals( ja.getJSONObject(i).getString("paystatus") ) ) {
									tmpMap.put("status","已取消");
								} else if ("99".equals( ja.getJSONObject(i).getString("paystatus") ) ) {
									tmpMap.put("status","已支付");
								} else {
									tmpMap.put("status","");
								}

								tempList.add(tmpMap);
							}
							rownum = ja.length();
							// start moves one page ahead only once the page is taken; pageNo
							// above was already taken from the old value.
							start += limit;
						}
					} else {
						// If message is missing, getString throws, and the catch below reports the
						// generic failure instead.
						msgHandler.obtainMessage(EXCEPTION, jsonObject.getString("message")).sendToTarget();
					}
				}

			} catch (JSONException e) {

				e.printStackTrace();
				// rows parsed before the failure are dropped, as rownum stays 0
				tempList.clear();
				msgHandler.obtainMessage(EXCEPTION, "获取账户充值信息失败，请重试").sendToTarget();
				
			}

		} else {
			// A failed request posts the helper's error text, and the handler shows it only when
			// it is non-empty.
			msgHandler.obtainMessage(EXCEPTION, respone.ErrMsg).sendToTarget();
		}
		return rownum;
	}

	// 刷新
	@Override
	public void onRefresh() {
		new Thread(new Runnable() {

			public void run() {
				synchronized (DepositListActivity.this) {
					// 页码初始化
					start = 0;

					int rownum = obtainRechgInfo();
					msgHandler.obtainMessage(MSG_REFRESH, rownum, 0, tempList).sendToTarget();
				}
			}
		}).start();
	}

	// 加载更多
	@Override
	public void onLoadMore() {
		new Thread(new Runnable() {
			public void run() {
				// Load-more does not reset start, so it continues from the offset left by the last
				// page that returned rows.
				synchronized (DepositListActivity.this) {
					int rownum = obtainRechgInfo();
					msgHandler.obtainMessage(MSG_MORE, rownum, 0, tempList).sendToTarget();
				}
			}
		}).start();
	}

	public void backBtn(View view) {
		// The activity is removed from the application's activity registry before it finishes.
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}
	
	@Override
	protected void onDestroy() {
		// 移除未处理的消息
		msgHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
