/*
 * Shows one charging station passed in the "bundle" extra, together with its list of stakes.
 * onCreate fills the header from the bundle, binds stakeList to the ListView through
 * StationDetailAdapter and runs obtainStake on a worker thread. obtainStake sets isFav, sends the
 * station status as MSG_DATA and builds tempList; the thread then sends MSG_ROWNUM, and msgHandler
 * copies tempList into stakeList on the main thread. Tapping a row opens StakeDetailActivity.
 * magFav adds or removes the station as a favourite on the server, and locStation hands the
 * station's coordinates back to the caller.
 */
package com.dormedor.ev1886.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.user.AutoLogin;
import com.dormedor.ev1886.user.LoginActivity;
import com.dormedor.ev1886.utils.StringUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationDetailActivity extends BaseActivity {

	/**
	 * Message codes switched on in msgHandler; MSG_DATA carries the status JSONObject and
	 * MSG_ERROR a text in obj.
	 */
	private static final int MSG_ROWNUM = 0;
	private static final int MSG_DATA = 1;
	private static final int MSG_FAV = 2;
	private static final int MSG_ERROR = 3;
	private Bundle bundle;
	private CustomProgressDialog dialog = null;
	private ListView stakeListView = null;
	private StationDetailAdapter stakeAdapter = null;
	/**
	 * stakeList backs the adapter and is changed on the main thread; tempList is built by the
	 * worker and handed over in MSG_ROWNUM.
	 */
	private ArrayList<HashMap<String, Object>> stakeList, tempList;
	private String latitude;
	private String longitude;
	private boolean isFav = false;
	/**
	 * Stops magFav from starting a second request while one is in flight; the worker clears it on
	 * each outcome it handles.
	 */
	private boolean isRunning = false;
	private ImageView favImg = null;
	private ImageView statImg = null;
	private TextView statName = null;
	/**
	 * Replaced in magFav before each request, and read by the worker thread that request starts.
	 */
	private String urlStr = AppHelper.HTTPRUL + "a/app/usr/fav/save";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_station_detail);
		// The bundle must be present, because initView reads from it immediately.
		bundle = getIntent().getBundleExtra("bundle");
		initView(bundle);

		stakeListView = (ListView) findViewById(R.id.ll_station_stake);
		stakeList = new ArrayList<HashMap<String, Object>>();
		// Keys are matched by position to the view ids below, so "num" fills txt_stake_num,
		// "stakeno" fills txt_stake_code, and so on.
		String[] strs = new String[] { "num", "stakeno", "name", "free",
				"type", "order", "praise" };
		
		stakeAdapter = new StationDetailAdapter(this, stakeList, R.layout.map_station_detail_item,
				strs, new int[] { R.id.txt_stake_num, R.id.txt_stake_code,
						R.id.txt_stake_name, R.id.txt_stake_free,
						R.id.txt_stake_type, R.id.txt_stake_order,R.id.txt_stake_goodview});
		
		stakeListView.setAdapter(stakeAdapter);
		stakeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 查询充电桩详情
				HashMap<String, Object> map = stakeList.get(position);
				Intent intent = new Intent();
				// Wraps the code in '#' so that a 16-character stakeno becomes the 18-character
				// form that StakeDetailActivity trims with substring(1, 17).
				intent.putExtra("result", "#" + map.get("stakeno") + "#");
				intent.setClass(StationDetailActivity.this, StakeDetailActivity.class);
				startActivity(intent);
			}
		});
		
		dialog = CustomProgressDialog.createDialog(StationDetailActivity.this);
		dialog.setMessage("请稍后……");
		dialog.show();

		new Thread(new Runnable() {
			public void run() {
				obtainStake();
				// Sent after every obtainStake call, errors included, so the dialog is dismissed
				// and the list is refreshed either way.
				msgHandler.sendEmptyMessage(MSG_ROWNUM);
			}
		}).start();
	}

	/*
	 * 初始化视图
	 */
	public void initView(Bundle bundle) {
		favImg = (ImageView) findViewById(R.id.img_fav);
		statName = (TextView) findViewById(R.id.txt_station_name);
		statName.setText(bundle.getString("sname"));
		statImg = (ImageView) findViewById(R.id.img_station_url);
		if (!StringUtils.isEmpty(bundle.getString("img"))) {
			Picasso.with(this).load(AppHelper.HTTPRUL+bundle.getString("img")).resize(150, 100).error(R.mipmap.icon_em_station).into(statImg);
		}
		else{
			statImg.setImageResource(R.mipmap.icon_em_station);
		}
		// Kept as strings for locStation; they are null if the bundle lacks the keys.
		longitude = bundle.getString("lgt");
		latitude = bundle.getString("lat");
		TextView name = (TextView) findViewById(R.id.txt_stat_name);
		name.setText(bundle.getString("name"));
		TextView distance = (TextView) findViewById(R.id.txt_stat_distance);
		distance.setText(bundle.getString("distance"));
		TextView addr = (TextView) findViewById(R.id.txt_stat_addr);
		addr.setText(bundle.getString("addr"));
	}

	/**
	 * 查询充电站/点信息
	 */
	@SuppressLint("UseValueOf")
	public void obtainStake() {
		// A fresh list on each call, so a failed call leaves an empty list to publish.
		tempList = new ArrayList<HashMap<String,Object>>();
		String urlStr = AppHelper.HTTPRUL + "f/app/navi/stat/detail";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Without a station id no request is made; only the error message is posted.
		if (StringUtils.isEmpty(bundle.getString("id"))) {
			msgHandler.obtainMessage(MSG_ERROR, "请首先选择充电站/点！")
					.sendToTarget();
		} else {
			params.add(new BasicNameValuePair("sid", bundle.getString("id")));
			WebHelperResponse respone = WebHepler.postData(urlStr, params);
			if (respone.IsOk) {
				String msg = respone.ResponseText;
				try {
					JSONObject jsonObject = new JSONObject(msg);
					String success = jsonObject.getString("success");
					if ("true".equals(success)) {
						// Set on the worker before MSG_DATA is sent, so the handler picks the
						// right favourite icon.
						if ("true".equals(jsonObject.getString("fav"))) {
							isFav = true;
						}
						// A missing "status" key throws here, so the stake array is not read and
						// the generic failure text is shown.
						msgHandler.obtainMessage(MSG_DATA, jsonObject.getJSONObject("status")).sendToTarget();
						JSONArray data = jsonObject.getJSONArray("data");
						if (data != null && data.length() > 0) {
							for (int i = 0; i < data.length(); i++) {
								HashMap<String, Object> mapTemp = new HashMap<String, Object>();
								mapTemp.put("id", StringUtils.getString(data.getJSONObject(i), "id"));
								// Row numbers are 1-based positions in the server's array.
								mapTemp.put("num", i+1);
								mapTemp.put("stakeno", StringUtils.getString(data.getJSONObject(i), "stakeno"));
								mapTemp.put("name", "名称：" + StringUtils.getString(data.getJSONObject(i), "name"));
								mapTemp.put("free",StringUtils.getString(data.getJSONObject(i), "isfree"));
								mapTemp.put("type",StringUtils.getString(data.getJSONObject(i), "type"));
								mapTemp.put("order", StringUtils.getString(data.getJSONObject(i), "order"));
								mapTemp.put("praise", StringUtils.getString(data.getJSONObject(i), "praise"));
								tempList.add(mapTemp);
							}
						}
					} else {
						msgHandler.obtainMessage(MSG_ERROR,jsonObject.getString("message"))
								.sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					msgHandler.obtainMessage(MSG_ERROR, "获取充电站/点信息失败，请重试！")
							.sendToTarget();
				}
			} else {
				msgHandler.obtainMessage(MSG_ERROR, respone.ErrMsg)
						.sendToTarget();
			}
		}
	}

	/**
	 * 动态更新UI
	 */
	@SuppressLint("HandlerLeak")
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ROWNUM:
				if (dialog != null) {
					dialog.dismiss();
				}
				// Replaces the whole list content rather than appending, then drops tempList so
				// the worker's list is not reused.
				stakeList.clear();
				if (tempList != null) {
					stakeList.addAll(tempList);
					stakeAdapter.notifyDataSetChanged();
				}
				tempList = null;
				break;
			//充电站/桩详情
			case MSG_DATA:
				if (isFav) {
					favImg.setImageResource(R.mipmap.station_favorite_sel);
				}
				else{
					favImg.setImageResource(R.mipmap.station_favorite_nor);
				}
				if (msg.obj != null) {
					try {
						JSONObject data = (JSONObject) msg.obj;
						// Only shown when "total" is present; each count is read with getInt, so a
						// missing key throws and the lines after it stay unset.
						if (data!= null && data.has("total")) {
							TextView total = (TextView) findViewById(R.id.txt_stake_total);
							total.setText("充电终端(" + data.getInt("total") + ")");
							TextView quick_sta = (TextView) findViewById(R.id.txt_quick_sta);
							// "kfree"/"ktotal" fill the quick-charge line and "mfree"/"mtotal" the
							// slow-charge line; for example kfree 2 and ktotal 5 give "空闲2 / 总数5".
							String quickStr ="空闲"+data.getInt("kfree")+" / 总数"+data.getInt("ktotal");
							quick_sta.setText(quickStr);
							TextView slow_sta = (TextView) findViewById(R.id.txt_slow_sta);
							String  slowStr="空闲"+data.getInt("mfree")+" / 总数"+data.getInt("mtotal");
							slow_sta.setText(slowStr);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("evcg", e.getMessage());
					}
				}
				break;
			// 收藏返回
			case MSG_FAV:
				// Sent only after the server reports success, so the icon and isFav flip to match
				// the request just made.
				if (isFav) {
					favImg.setImageResource(R.mipmap.station_favorite_nor);
					Toast.makeText(StationDetailActivity.this, "已取消收藏！",
							Toast.LENGTH_SHORT).show();
					isFav=false;
				}
				else{
					favImg.setImageResource(R.mipmap.station_favorite_sel);
					Toast.makeText(StationDetailActivity.this, "收藏成功！",
								Toast.LENGTH_SHORT).show();
					isFav=true;
				}
				break;
			case MSG_ERROR:
				if (dialog != null) {
					dialog.dismiss();
				}
				if (msg.obj != null) {
					Toast.makeText(StationDetailActivity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		if (dialog != null) {
			dialog.dismiss();
		}
		// Drops pending messages so no handler branch touches views after the activity is gone.
		msgHandler.removeCallbacksAndMessages(null);
		super.onDestroy();  
	}

	/**
	 * 收藏管理
	 * 
	 * @param view
	 */
	public void magFav(View view) {
		// Opens the login screen and sends no request when there is no user id and automatic login
		// fails.
		if (StringUtils.isEmpty(AppHelper.UserId) && !AutoLogin.loginAuto()) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else if (!isRunning) {
			isRunning = true;
			// Chooses the endpoint from the current state: delete when already a favourite, save
			// otherwise.
			if (isFav) {
				urlStr = AppHelper.HTTPRUL + "a/app/usr/fav/del";
			} else {
				urlStr = AppHelper.HTTPRUL + "a/app/usr/fav/save";
			}
			new Thread(new Runnable() {
				public void run() {
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("mstation.id", bundle
							.getString("id")));
					WebHelperResponse respone = WebHepler.postData(urlStr,
							params);
					if (respone.IsOk) {
						String msg = respone.ResponseText;
						try {
							JSONObject jsonObject = new JSONObject(msg);
							String success = jsonObject.getString("success");
							// A reply whose success is not "true" changes nothing and shows no
							// message.
							if ("true".equals(success)) {
								msgHandler.sendEmptyMessage(MSG_FAV);
							}
							isRunning = false;
						} catch (JSONException e) {
							Log.e("evcg", e.getMessage());
							isRunning = false;
						}
					} else {
						isRunning = false;
					}
				}
			}).start();
		}
	}
	
	/**
	 * 返回充电站坐标用于定位
	 * @param view
	 */
	public void locStation(View view){
		Intent data = new Intent();
		data.putExtra("lgt", longitude);
		data.putExtra("lat", latitude);
		// Returns the coordinates with RESULT_OK, then closes this screen through backBtn.
		setResult(Activity.RESULT_OK, data);
		backBtn(null);
	}
	
	/**
	 * 处理标题栏上的返回按钮
	 * @param view
	 */
	public void backBtn(View view){
		// Removes this activity from the application's tracked list before finishing it.
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
}
