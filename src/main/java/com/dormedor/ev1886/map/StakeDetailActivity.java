/*
 * Shows the details of one charging stake whose code arrives in the "result" extra. onCreate shows
 * a progress dialog and starts a worker thread that posts the trimmed stake id to the stake detail
 * endpoint. On success the thread stores the returned "data" object in the data field and signals
 * mHandler; on failure it sends the error text instead. mHandler runs on the main thread: it fills
 * the views, or opens ResultActivity with the error text and closes this screen. data is written
 * by the worker before its message is sent and is read in the STAKE_DATA branch.
 */
package com.dormedor.ev1886.map;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.utils.StringUtils;
import com.dormedor.ev1886.zxing.activity.ResultActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class StakeDetailActivity extends BaseActivity {

	/**
	 * Holds the raw "result" extra at first; the worker thread overwrites it with the 16-character
	 * id it actually sends.
	 */
	private String stakeno;
	/**
	 * Message codes switched on in mHandler; STAKE_ERROR carries the error text in obj.
	 */
	private static final int STAKE_DATA = 0;
	private static final int STAKE_ERROR = 2;
	private static final int MSG_ERROR = 3;
	private CustomProgressDialog dialog = null;
	private ImageView stakeImg = null;
	private TextView stakeName = null;
	/**
	 * Filled on the worker thread just before STAKE_DATA is sent, so the handler sees the parsed
	 * object.
	 */
	private JSONObject data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_stake_detail);
		stakeno = getIntent().getStringExtra("result");
		stakeName = (TextView) findViewById(R.id.fl_stake_name);
		stakeImg = (ImageView) findViewById(R.id.fl_stake_url);
		LinearLayout optView = (LinearLayout) findViewById(R.id.ll_opt);
		optView.setVisibility(View.GONE);

		dialog = CustomProgressDialog.createDialog(StakeDetailActivity.this);
		dialog.setMessage("请稍后……");
		dialog.show();
		// 查询充电桩详情
		new Thread(new Runnable() {
			@Override
			public void run() {
				String urlStr = AppHelper.HTTPRUL + "f/app/navi/stake/detail";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Needs at least 18 characters; substring(1, 17) drops the first character and
				// keeps the next 16. For example "#1234567890123456#" (18 chars, as
				// StationDetailActivity builds it) gives "1234567890123456". Null or shorter input
				// makes no request and posts no message.
				if (stakeno != null && stakeno.length() >= 18) {
					stakeno = stakeno.substring(1, 17);
					params.add(new BasicNameValuePair("sid", stakeno));
					WebHelperResponse respone = WebHepler.postData(urlStr,
							params);
					// A transport failure goes to the same STAKE_ERROR path as a server-side
					// failure, carrying ErrMsg.
					if (respone.IsOk) {
						String msg = respone.ResponseText;
						try {
							JSONObject jsonObject = new JSONObject(msg);
							String success = jsonObject.getString("success");
							if ("true".equals(success)) {
								// Assigned before the message is sent so the handler never reads a
								// stale or null value for a successful reply.
								data = jsonObject.getJSONObject("data");
								mHandler.sendEmptyMessage(STAKE_DATA);
							} else {
								mHandler.obtainMessage(STAKE_ERROR,
										jsonObject.getString("message"))
										.sendToTarget();
							}
						} catch (JSONException e) {
							Log.e("evcg", e.getMessage());
							mHandler.obtainMessage(STAKE_ERROR, e.getMessage())
									.sendToTarget();
						}
					} else {
						Log.e("evcg", respone.ErrMsg);
						mHandler.obtainMessage(STAKE_ERROR, respone.ErrMsg)
								.sendToTarget();
					}
				}
			}
		}).start();
	}

	// 动态更新UI
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		// Created as a field initializer, so it is bound to the main thread's looper and may touch
		// views.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case STAKE_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				try {
					if (data != null) {
						
						stakeName.setText(StringUtils.getString(data, "name"));
						// "img" is a path appended to AppHelper.HTTPRUL; an empty value, or a
						// failed Picasso load, shows the placeholder icon.
						if (!StringUtils.isEmpty(StringUtils.getString(data, "img"))) {
							Picasso.with(StakeDetailActivity.this).load(AppHelper.HTTPRUL+StringUtils.getString(data, "img")).resize(150, 100).error(R.mipmap.icon_em_stake).into(stakeImg);
						}
						else{
							stakeImg.setImageResource(R.mipmap.icon_em_stake);
						}
						
						TextView station_name = (TextView) findViewById(R.id.txt_station_name);
						station_name.setText("站点名称："+StringUtils.getString(data, "sname"));
						TextView station_addr = (TextView) findViewById(R.id.txt_station_addr);
						station_addr.setText("站点地址："+StringUtils.getString(data, "saddr"));
						TextView stake_code = (TextView) findViewById(R.id.txt_stake_code);
						stake_code.setText(StringUtils.getString(data, "stakeno"));
						TextView stake_name = (TextView) findViewById(R.id.txt_stake_name);
						stake_name.setText(StringUtils.getString(data, "name"));
						TextView stake_addr = (TextView) findViewById(R.id.txt_stake_addr);
						stake_addr.setText(StringUtils.getString(data, "stakeaddr"));
						TextView opentime = (TextView) findViewById(R.id.txt_stake_opentime);
						opentime.setText(StringUtils.getString(data, "otime"));
						TextView model = (TextView) findViewById(R.id.txt_stake_model);
						model.setText(StringUtils.getString(data, "model"));
						TextView ftype = (TextView) findViewById(R.id.txt_stake_facetype);
						ftype.setText(StringUtils.getString(data, "ftype"));
						TextView mobile = (TextView) findViewById(R.id.txt_stake_mobile);
						mobile.setText(StringUtils.getString(data, "mobile"));
						TextView stake_free = (TextView) findViewById(R.id.txt_stake_free);
						String isfree = StringUtils.getString(data, "isfree");
						// Status codes: "99" shows idle in green, "0" busy in yellow, "1" fault in
						// red; any other value, including an empty one, shows offline in gray.
						if ("99".equals(isfree)) {
							stake_free.setText("空闲");
							stake_free.setTextColor(getResources().getColor(
									R.color.green));
						} else if ("0".equals(isfree)) {
							stake_free.setText("繁忙");
							stake_free.setTextColor(Color.YELLOW);
						} else if ("1".equals(isfree)) {
							stake_free.setText("故障");
							stake_free.setTextColor(Color.RED);
						} else {
							stake_free.setText("离线");
							stake_free.setTextColor(Color.GRAY);
						}

						TextView stake_type = (TextView) findViewById(R.id.txt_stake_type);
						String type = StringUtils.getString(data, "type");
						// "1" is quick charge and "2" slow charge; anything else clears the text,
						// and resource 0 removes the background.
						if ("1".equals(type)) {
							stake_type.setText("快充");
							stake_type.setBackgroundResource(R.drawable.charge_type_quick);
						} else if ("2".equals(type)) {
							stake_type.setText("慢充");
							stake_type.setBackgroundResource(R.drawable.charge_type_slow);
						} else {
							stake_type.setText("");
							stake_type.setBackgroundResource(0);
						}
						
						TextView stake_goodview = (TextView) findViewById(R.id.txt_stake_goodview);
						String praise = StringUtils.getString(data, "praise");
						// An empty praise count is shown as zero rather than a bare label.
						if (StringUtils.isEmpty(praise)) {
							stake_goodview.setText("0好评");
						} else {
							stake_goodview.setText(praise+"好评");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e("evcg", e.getMessage());
				}
				break;
			case STAKE_ERROR:
				if (dialog != null) {
					dialog.dismiss();
				}
				// With a null error text only the dialog is dismissed and the screen stays open.
				if (msg.obj != null) {
					Intent intent = new Intent();
					intent.putExtra("str", msg.obj.toString());
					intent.putExtra("title", "充电桩检查结果：");
					intent.setClass(StakeDetailActivity.this, ResultActivity.class);
					startActivity(intent);
					// Starts the result screen first, then finishes this one so that back does not
					// return here.
					backBtn(null);
				}
				break;
			case MSG_ERROR:
				if (dialog != null) {
					dialog.dismiss();
				}
				if (msg.obj != null) {
					Toast.makeText(StakeDetailActivity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * 充电
	 * @param view
	 */
	public void chargeClick(View view){
	}

	/**
	 * 拨打电话
	 * @param view
	 */
	public void callPerson(View view){
		// Reads the number from the view filled in STAKE_DATA, so before data arrives the text is
		// empty and nothing happens.
		TextView mobile = (TextView) findViewById(R.id.txt_stake_mobile);
		String phoneNumber = mobile.getText().toString();
		if (!StringUtils.isEmpty(phoneNumber)) {
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ phoneNumber));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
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
