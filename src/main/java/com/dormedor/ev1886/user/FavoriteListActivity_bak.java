/*
 * Shows the user's favorite stations in a pull-down list, fetched from the server one page at a
 * time, with each station's distance from the device's current location. A location fix, a
 * pull-down refresh or a load-more each start a worker thread. That thread calls obtainStationInfo
 * while holding a lock on the activity, then posts the page to msgHandler with a message code. On
 * the UI thread the handler dismisses the progress dialog, clears the list first on refresh, and
 * appends the page through updateView. Tapping a row opens FavoriteDetailActivity; when it returns
 * OK, the coordinates it sends back become this activity's result and the activity finishes.
 */
package com.dormedor.ev1886.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.platform.comapi.basestruct.GeoPoint;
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
 * Acts as its own refresh listener, so the pull-down view calls onRefresh and onLoadMore here.
 */
public class FavoriteListActivity_bak extends BaseActivity implements
		PullDownListView.OnRefreshListioner {

	private PullDownListView mPullDownView;
	private CustomProgressDialog dialog = null;
	private ListView stationListView = null;
	private SimpleAdapter stationAdapter = null;

	/**
	 * Backs stationAdapter, so it is changed only on the UI thread and each change is followed by
	 * notifyDataSetChanged; each map holds display strings under the adapter keys plus raw values
	 * for the detail screen.
	 */
	private ArrayList<HashMap<String, Object>> stationList;
	/**
	 * Page built by the latest fetch; obtainStationInfo replaces it with a new list on every call,
	 * and the worker passes that list in its message.
	 */
	private ArrayList<HashMap<String, Object>> tempList;
	/**
	 * Offset of the next row to fetch; a refresh resets it to 0 and each non-empty page adds
	 * limit, so start 20 with limit 10 asks for page 3.
	 */
	private int start = 0;
	/**
	 * Page size sent to the server, and also the row count at which updateView allows another
	 * load-more.
	 */
	private int limit = 10;

	private LocationClient mLocationClient = null;
	/**
	 * Written by MapLocationListener and read by worker threads for distances; both stay 0.0 until
	 * the first fix arrives.
	 */
	private double longitude;
	private double latitude;

	/**
	 * These are the message codes a worker thread posts back to msgHandler; arg1 carries the row
	 * count and obj the page, or obj an error text.
	 */
	private final static int MSG_ROWNUM = 0;
	private final static int MSG_REFRESH = 1;
	private final static int MSG_MORE = 2;
	private final static int EXCEPTION = 3;

	private CustomHandler<FavoriteListActivity_bak> msgHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_favorite_list);
		initHandler();

		mPullDownView = (PullDownListView) findViewById(R.id.station_list);
		mPullDownView.setRefreshListioner(this);
		stationListView = mPullDownView.mListView;
		stationList = new ArrayList<HashMap<String, Object>>();

		// Each key fills the view id at the same index, so distance goes to txt_Fee3.
		String[] names = { "name", "addr", "staketotal", "stakefree",
				"distance" };
		stationAdapter = new SimpleAdapter(this, stationList,
				R.layout.map_station_list_item, names, new int[] {
						R.id.txt_name, R.id.txt_addr, R.id.txt_Fee1,
						R.id.txt_Fee2, R.id.txt_Fee3 });

		stationListView.setAdapter(stationAdapter);
		stationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The ListView position runs one ahead of the stationList index, so the row's map
				// is read at position - 1.
				HashMap<String, Object> map = stationList.get(position - 1);

				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// name, addr and distance carry their display labels here, while sname holds the
				// bare name.
				bundle.putString("id", (String) map.get("id"));
				bundle.putString("stano", (String) map.get("stano"));
				bundle.putString("name", (String) map.get("name"));
				bundle.putString("sname", (String) map.get("sname"));
				bundle.putString("lat", (String) map.get("lat"));
				bundle.putString("lgt", (String) map.get("lgt"));
				bundle.putString("addr", (String) map.get("addr"));
				bundle.putString("distance", (String) map.get("distance"));
				bundle.putString("img", (String) map.get("img"));
				bundle.putString("totalnum", (String) map.get("totalnum"));
				bundle.putString("freenum", (String) map.get("freenum"));
				bundle.putString("ordernum", (String) map.get("ordernum"));

				intent.putExtra("bundle", bundle);
				intent.setClass(FavoriteListActivity_bak.this,
						FavoriteDetailActivity.class);

				// Request code 2 routes the answer to onActivityResult, which treats codes 1 and 2
				// alike.
				FavoriteListActivity_bak.this.startActivityForResult(intent, 2);
			}
		});

		initLocation();
	}

	private void initLocation() {
		mLocationClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
		LocationClientOption option = new LocationClientOption();
		option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);// 设置定位模式
		option.setCoorType("bd09ll");
		option.setNeedDeviceDirect(true);
		option.setIsNeedAddress(true);
		mLocationClient.setLocOption(option);
		// The listener is registered before start so that the first fix, which triggers the first
		// fetch, reaches it.
		mLocationClient.registerLocationListener(new MapLocationListener());
		mLocationClient.start();
		 if (mLocationClient != null && mLocationClient.isStarted()){
	            mLocationClient.requestLocation();
	       }
	}

	private void initHandler() {
		msgHandler = new CustomHandler<FavoriteListActivity_bak>(this) {
			@Override
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				// Messages are ignored once getReference() no longer yields the activity.
				FavoriteListActivity_bak outer = this.getReference().get();
				if (outer != null) {
					switch (msg.what) {
					case MSG_ROWNUM:
						if (dialog != null) {
							dialog.dismiss();
						}
						// obj is the page, never null, so updateView runs even for zero rows.
						if (msg.obj != null) {
							updateView(msg.arg1, (ArrayList<HashMap<String, Object>>) msg.obj);
						}
						break;
					case MSG_REFRESH:
						if (dialog != null) {
							dialog.dismiss();
						}
						if (msg.obj != null) {
							// A refresh replaces the whole list: old rows are dropped before page
							// 1 is appended.
							stationList.clear();
							mPullDownView.onRefreshComplete();
							updateView(msg.arg1, (ArrayList<HashMap<String, Object>>) msg.obj);
						}
						break;
					case MSG_MORE:
						if (dialog != null) {
							dialog.dismiss();
						}
						if (msg.obj != null) {
							// Load-more keeps the rows already shown and appends the next page.
							mPullDownView.onLoadMoreComplete();
							updateView(msg.arg1, (ArrayList<HashMap<String, Object>>) msg.obj);
						}
						break;
					case EXCEPTION:
						// The fetching thread posts this error before its own result message, so
						// the toast comes first and an empty page follows.
						if (msg.obj != null
								&& !StringUtils.isEmpty(msg.obj.toString())) {
							Toast.makeText(FavoriteListActivity_bak.this,
									msg.obj.toString(), Toast.LENGTH_SHORT)
									.show();
						}
					default:
						break;
					}
				}
			}
		};
	}

	private void updateView(int rownum, ArrayList<HashMap<String, Object>> page) {
		// A full page means more may exist: rownum 10 with limit 10 enables load-more, while 7 or
		// 0 disables it.
		if (rownum >= limit) {
			mPullDownView.setMore(true);
		} else {
			mPullDownView.setMore(false);
		}
		// The page is filled on the worker thread and comes here with its own message on the UI
		// thread, so each page is added once.
		stationList.addAll(page);
		stationAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
		case 2:
			switch (resultCode) {
			case RESULT_OK:
				// The returned intent's lgt and lat are forwarded unchanged to whoever started
				// this activity.
				String lgt = data.getStringExtra("lgt");
				String lat = data.getStringExtra("lat");

				Intent intent = new Intent();
				intent.putExtra("lat", lat);
				intent.putExtra("lgt", lgt);
				this.setResult(RESULT_OK, intent);

				// backBtn finishes this activity, so its caller receives the coordinates just set.
				this.backBtn(null);
			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Runs on a worker thread under the activity lock. It requests one page, turns each JSON
	 * station into a display map in a fresh tempList, and returns the page length while advancing
	 * start. Server, success-flag and parse failures post an EXCEPTION message. Those failures, a
	 * missing rowCount and an empty data array all return 0 with an empty tempList and leave start
	 * where it was.
	 */
	public int obtainStationInfo() {
		int rownum = 0;
		tempList = new ArrayList<HashMap<String, Object>>();
		String urlStr = AppHelper.HTTPRUL + "a/app/usr/fav/list";

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// start 0 gives pageNo 1; start 10 gives pageNo 2.
		int pageNo = start / limit + 1;
		params.add(new BasicNameValuePair("pageNo", pageNo + ""));
		params.add(new BasicNameValuePair("pageSize", limit + ""));

		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		if (respone.IsOk) {
			String msg = respone.ResponseText;
			try {
				JSONObject jsonObject = new JSONObject(msg);

				// Without rowCount the response counts as empty and no error is shown.
				if (!jsonObject.has("rowCount")) {
					return rownum;
				}
				String rowCount = jsonObject.getString("rowCount");
				if (!StringUtils.isEmpty(rowCount)) {
					// Once start reaches rowCount, the fetch stops, start is clamped to rowCount
					// and 0 rows are reported. Otherwise start advances once the page is taken.
					if (start >= Integer.valueOf(rowCount)) {
						start = Integer.valueOf(rowCount);
						return rownum;
					}
				}

				// rowCount is checked before success, so the end-of-list case returns without
				// reading success.
				String success = jsonObject.getString("success");
				if ("true".equals(success)) {
					JSONArray ja = jsonObject.getJSONArray("data");
					if (ja != null && ja.length() > 0) {
						for (int i = 0; i < ja.length(); ++i) {
							HashMap<String, Object> map1 = new HashMap<String, Object>();
							map1.put("id",
									StringUtils.getString(
											ja.getJSONObject(i), "id"));
							map1.put("stano",
									StringUtils.getString(ja.getJSONObject(i),
											"stano"));
							map1.put("img",
									StringUtils.getString(
											ja.getJSONObject(i), "img"));
							map1.put("sname",
									StringUtils.getString(
											ja.getJSONObject(i), "name"));
							map1.put("name",
									"站　名："
											+ StringUtils.getString(
													ja.getJSONObject(i), "name"));
							map1.put("addr",
									"地　址："
											+ StringUtils.getString(
													ja.getJSONObject(i), "addr"));
							map1.put("lgt",
									StringUtils.getString(ja.getJSONObject(i),
											"lgt"));
							map1.put("lat",
									StringUtils.getString(ja.getJSONObject(i),
											"lat"));

							// 充电桩总数
							if ("".equals(StringUtils.getString(
									ja.getJSONObject(i), "totalnum"))) {
								map1.put("staketotal", "充电桩总数：0");
								map1.put("totalnum", "0");
							} else {
								map1.put("staketotal",
										"充电桩总数："
												+ StringUtils
														.getString(
																ja.getJSONObject(i),
																"totalnum"));
								map1.put("totalnum",
										StringUtils.getString(
												ja.getJSONObject(i), "totalnum"));
							}
							// 空闲桩数
							if ("".equals(StringUtils.getString(
									ja.getJSONObject(i), "freenum"))) {
								map1.put("stakefree", "空闲桩数：0");
								map1.put("freenum", "0");
							} else {
								map1.put("stakefree",
										"空闲桩数："
												+ StringUtils
														.getString(
																ja.getJSONObject(i),
																"freenum"));
								map1.put("freenum",
										StringUtils.getString(
												ja.getJSONObject(i), "freenum"));
							}
							// 预约数量
							if ("".equals(StringUtils.getString(
									ja.getJSONObject(i), "ordernum"))) {
								map1.put("ordernum", "0");
							} else {
								map1.put("ordernum",
										StringUtils.getString(
												ja.getJSONObject(i), "ordernum"));
							}

							// 经度或纬度为空时，不计算距离
							String lgt = StringUtils.getString(
									ja.getJSONObject(i), "lgt");
							String lat = StringUtils.getString(
									ja.getJSONObject(i), "lat");
							if (lgt.equals("") || lat.equals("")) {
								map1.put("distance", "距　离：");
							} else {
								// GeoPoint takes microdegrees, so 39.9 becomes 39900000, with the
								// cast truncating.
								GeoPoint stationPoint = new GeoPoint(
										(int) (Double.parseDouble(lat) * 1E6),
										(int) (Double.parseDouble(lgt) * 1E6));
								// Until the first location fix this point is (0, 0), since
								// latitude and longitude start at 0.0.
								GeoPoint devicePoint = new GeoPoint(
										(int) (latitude * 1E6),
										(int) (longitude * 1E6));

								double distance = DistanceUtil.getDistance(
										stationPoint, devicePoint);
								map1.put("distance",
										"距　离：" + StringUtils.mile2km(distance));
							}
							tempList.add(map1);
						}
                        // rownum is this page's length, not the total, and updateView decides
                        // about more pages from it; a page of 10 moves start from 0 to 10.
                        rownum = ja.length();
						start = start + limit;
					}
				} else {
					// The server's message text becomes the toast, and rownum stays 0.
					msgHandler.obtainMessage(EXCEPTION,
							jsonObject.getString("message")).sendToTarget();
				}

			} catch (JSONException e) {
				e.printStackTrace();
				// rows parsed before the failure are dropped, as rownum stays 0
				tempList.clear();
				msgHandler.obtainMessage(EXCEPTION, "获取收藏列表出现异常，请重试！")
						.sendToTarget();
			}

		} else {
			msgHandler.obtainMessage(EXCEPTION, respone.ErrMsg).sendToTarget();
		}
		
		return rownum;
	}

	@Override
	public void onRefresh() {
		// Any earlier dialog is dismissed before a new one is created, so the field tracks only
		// the one showing.
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// One fetch at a time, so start and tempList belong to it; its page goes with its
				// message. A refresh always starts again from page 1.
				synchronized (FavoriteListActivity_bak.this) {
					start = 0;
					int rownum = obtainStationInfo();// 获取数据
					// tempList is read inside the lock, so it is the list this call built.
					msgHandler.obtainMessage(MSG_REFRESH, rownum, 0, tempList).sendToTarget();
				}
			}
		}).start();
	}

	@Override
	public void onLoadMore() {
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (FavoriteListActivity_bak.this) {
					// start is not reset, so this fetches the page after the last one taken.
					int rownum = obtainStationInfo();// 获取数据
					msgHandler.obtainMessage(MSG_MORE, rownum, 0, tempList).sendToTarget();
				}
			}
		}).start();
	}

	// 后退按钮
	public void backBtn(View v) {
		// Deregisters this activity with MainApplication before finishing; onActivityResult also
		// calls this with a null view.
		MainApplication.getInstance().removeActivity(this);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (mLocationClient != null && mLocationClient.isStarted()) {
			mLocationClient.stop();
			mLocationClient = null;
		}
		// Drops messages already queued, so results still waiting are not applied after teardown.
		msgHandler.removeCallbacksAndMessages(null);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	class MapLocationListener implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// Every fix, not only the first, overwrites the coordinates and starts a fetch from
			// the current start; that page is appended as MSG_ROWNUM without clearing the list.
			longitude = location.getLongitude();
			latitude = location.getLatitude();

			if (dialog != null) {
				dialog.dismiss();
			}
			// As in onRefresh, a fresh dialog replaces any one still showing, and the handler
			// dismisses it when the page arrives.
			dialog = CustomProgressDialog.createDialog(FavoriteListActivity_bak.this);
			dialog.setMessage("请稍后……").show();

			new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (FavoriteListActivity_bak.this) {
						int rownum = obtainStationInfo();// 获取数据
						msgHandler.obtainMessage(MSG_ROWNUM, rownum, 0, tempList)
								.sendToTarget();
					}
				}
			}).start();

		}

	}
}
