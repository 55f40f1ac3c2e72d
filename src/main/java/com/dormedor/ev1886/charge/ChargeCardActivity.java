/*
 * Shows a paged list of charge cards from the server, with pull-to-refresh and load-more. Each
 * load runs fetchCardInfo on a new thread, which requests one page, fills tempList and moves the
 * start offset forward, then sends the page's row count to msgHandler. On the UI thread the
 * handler dismisses the progress dialog, switches between the list and the no-data layout, and
 * calls updateView to append tempList to cardList. Refresh resets start and clears cardList before
 * appending. Failures arrive separately as EXCEPTION messages shown as toasts.
 */
package com.dormedor.ev1886.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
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

public class ChargeCardActivity extends BaseActivity implements
		PullDownListView.OnRefreshListioner {
	/**
	 * The first three codes carry the page's row count in obj; EXCEPTION carries the text to
	 * toast.
	 */
	private final static int MSG_ROWNUM = 0;
	private final static int MSG_REFRESH = 1;
	private final static int MSG_MORE = 2;
	private final static int EXCEPTION = 3;

	private PullDownListView mPullDownView;
	private CustomProgressDialog dialog = null;

	private ListView cardListView = null;
	private SimpleAdapter cardAdapter = null;
	/**
	 * cardList backs the adapter and is changed only from the handler; tempList holds the page
	 * parsed on a worker thread until updateView copies it over.
	 */
	private ArrayList<HashMap<String, Object>> cardList;
	private ArrayList<HashMap<String, Object>> tempList;
	/**
	 * start is the offset of the next page to fetch and limit the page size.
	 */
	private int start = 0;
	private int limit = 10;
	private LinearLayout nodataLL = null;
	private CustomHandler<ChargeCardActivity> msgHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_card_list);
		initHandler();
		nodataLL = (LinearLayout) this.findViewById(R.id.ll_no_data);
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		dialog.show();
		mPullDownView = (PullDownListView) findViewById(R.id.card_bind_list);
		// 设置下拉监听器
		mPullDownView.setRefreshListioner(this);
		cardListView = mPullDownView.mListView;
		cardList = new ArrayList<>();
		String[] names = { "cardno", "money" };
		cardAdapter = new SimpleAdapter(this, cardList,
				R.layout.lvw_charge_card_item, names, new int[] {
						R.id.txt_card_no, R.id.txt_card_fee });
		cardListView.setAdapter(cardAdapter);
		new Thread(new Runnable() {
			@Override
			public void run() {
				int rownum = fetchCardInfo();
				msgHandler.obtainMessage(MSG_ROWNUM, rownum)
						.sendToTarget();
			}
		}).start();
	}

	private void initHandler() {
		msgHandler = new CustomHandler<ChargeCardActivity>(this) {
			public void handleMessage(Message msg) {
				// Messages are acted on only while getReference().get() returns the activity;
				// otherwise they are dropped.
				ChargeCardActivity context = getReference().get();
				if (context != null) {
					switch (msg.what) {
					case MSG_ROWNUM:
						if (dialog != null) {
							dialog.dismiss();
						}
						if (msg.obj == null
								|| StringUtils.isEmpty(msg.obj.toString())) {
							break;
						}
						// obj is the Integer returned by fetchCardInfo; a count of 0, as after an
						// error or past the last page, shows the no-data layout instead of the
						// list.
						int rownum = Integer.parseInt(msg.obj.toString());
						if (rownum <= 0) {
							nodataLL.setVisibility(View.VISIBLE);
							mPullDownView.setVisibility(View.GONE);
						} else {
							nodataLL.setVisibility(View.GONE);
							mPullDownView.setVisibility(View.VISIBLE);
						}
						updateView(msg.obj.toString());
						break;
					case MSG_REFRESH:
						if (dialog != null) {
							dialog.dismiss();
						}
						if (msg.obj == null
								|| StringUtils.isEmpty(msg.obj.toString())) {
							break;
						}
						rownum = Integer.parseInt(msg.obj.toString());
						if (rownum <= 0) {
							nodataLL.setVisibility(View.VISIBLE);
							mPullDownView.setVisibility(View.GONE);
						} else {
							nodataLL.setVisibility(View.GONE);
							mPullDownView.setVisibility(View.VISIBLE);
						}
						// The old rows are cleared only once the refreshed page has arrived, so
						// they stay visible while the refresh runs.
						cardList.clear();
						mPullDownView.onRefreshComplete();
						updateView(msg.obj.toString());
						break;
					case MSG_MORE:
						if (dialog != null) {
							dialog.dismiss();
						}
						if (msg.obj == null
								|| StringUtils.isEmpty(msg.obj.toString())) {
							break;
						}
						mPullDownView.onLoadMoreComplete();
						updateView(msg.obj.toString());
						break;
					case EXCEPTION:
						if (msg.obj != null
								&& !StringUtils.isEmpty(msg.obj.toString())) {
							Toast.makeText(ChargeCardActivity.this,
									msg.obj.toString(), Toast.LENGTH_SHORT)
									.show();
						}
						break;
					default:
						break;
					}
				}
			};
		};
	}

	/**
	 * Uses the last page's size to decide whether more pages may exist: with limit 10, a page of
	 * 10 keeps load-more on and a page of 7 turns it off. tempList is dropped after copying, so a
	 * later call without a new fetch appends nothing.
	 */
	private void updateView(String rowCountText) {
		int rownum = Integer.parseInt(rowCountText);
		if (rownum >= limit) {
			mPullDownView.setMore(true);
		} else {
			mPullDownView.setMore(false);
		}
		if (tempList != null) {
			cardList.addAll(tempList);
			cardAdapter.notifyDataSetChanged();
		}
		tempList = null;
	}

	@SuppressLint("UseValueOf")
	public int fetchCardInfo() {
		int rownum = 0;
		tempList = new ArrayList<>();
		String urlStr = AppHelper.HTTPRUL + "a/app/user/cardinfo";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Turns the offset into a 1-based page number: start 0 gives page 1, start 20 gives page
		// 3.
		int pageNo = start / limit + 1;
		params.add(new BasicNameValuePair("pageNo", pageNo + ""));
		params.add(new BasicNameValuePair("pageSize", limit + ""));
		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		if (respone.IsOk) {
			String msg = respone.ResponseText;
			try {
				JSONObject jsonObject = new JSONObject(msg);
				if (!jsonObject.has("rowCount")) {
					rownum = 0;
				} else {
					String rowCount = jsonObject.getString("rowCount");
					if (rowCount != null && !rowCount.equals("")) {
						// With rowCount 25, pages 1, 2 and 3 move start to 10, 20 and 30; the next
						// call asks for page 4, clamps start to 25 and returns 0 without reading
						// data.
						if (start < (new Integer(rowCount).intValue())) {
							start = start + limit;
						} else {
							start = new Integer(rowCount);
							return rownum;
						}
					}
					String success = jsonObject.getString("success");
					if ("true".equals(success)) {
						JSONArray ja = jsonObject.getJSONArray("data");
						if (ja != null && ja.length() > 0) {
							for (int i = 0; i < ja.length(); i++) {
								HashMap<String, Object> map1 = new HashMap<String, Object>();
								map1.put("id",
										StringUtils.getString(ja.getJSONObject(i),
												"id"));
								map1.put("cardno",
										"No."
												+ StringUtils.getString(
														ja.getJSONObject(i),
														"cardno"));
								map1.put("money",
										StringUtils.getString(ja.getJSONObject(i),
												"money"));
								tempList.add(map1);
							}
							rownum = ja.length();
						}
					} else {
						msgHandler.obtainMessage(EXCEPTION,
								jsonObject.getString("message")).sendToTarget();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msgHandler.obtainMessage(EXCEPTION, "获取电卡信息失败，请重试！")
						.sendToTarget();
			}
		} else {
			msgHandler.obtainMessage(EXCEPTION, respone.ErrMsg).sendToTarget();
		}
		return rownum;
	}

	@Override
	public void onRefresh() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The offset is reset inside the worker thread right before the fetch that reads
				// it, so refresh always asks for page 1.
				start = 0;
				int rownum = fetchCardInfo();
				msgHandler.obtainMessage(MSG_REFRESH, rownum)
						.sendToTarget();
			}
		}).start();
	}

	@Override
	public void onLoadMore() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Uses the start left by the previous fetch, so each call asks for the next page.
				int rownum = fetchCardInfo();
				msgHandler.obtainMessage(MSG_MORE, rownum)
						.sendToTarget();
			}
		}).start();
	}

	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
}
