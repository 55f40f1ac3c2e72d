/*
 * Shows live readings for one charging session, named by the stakeno and tradeno intent extras,
 * and lets the user stop it. A background thread posts both ids to the monitor endpoint every 10
 * seconds while isPolling is true. Each reply is routed by its type field to mHandler, which
 * updates views on the main thread: 01 opens the end screen, 02 refreshes readings and 03 opens
 * the quit screen. stopChg posts to the stop endpoint and reuses the same messages. Every exit
 * path clears isPolling, so the loop stops at its next check, up to 10 seconds later.
 */
package com.dormedor.ev1886.charge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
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
import com.dormedor.ev1886.common.WaterWaveView;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.utils.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeMonitorActivity extends BaseActivity {

	private TextView tv_voltage, tv_current, tv_elec, tv_amt, tv_flowno, tv_eqpt_no, chg_status;
	private ImageView img_gzzt;
	private LinearLayout stopChg;
	private CustomProgressDialog dialog = null;
	/**
	 * volatile because the polling thread reads isPolling while the main thread clears it.
	 * isRunning latches once the stake reports working, so the charging UI is set up only once.
	 */
	private volatile boolean isPolling = true, isRunning = false;

	/**
	 * Message codes sent through mHandler. The first three match reply types 02, 01 and 03.
	 */
	private static final int MON_DATA = 0;
	private static final int MON_PAY = 1;
	private static final int MON_QUIT = 2;
	private static final int MON_ERROR = 3;

	private String stakeno, tradeno;
	private WaterWaveView mWaterWaveView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_monitor);

		stakeno = getIntent().getStringExtra("stakeno");
		tradeno = getIntent().getStringExtra("tradeno");

		tv_voltage = (TextView) findViewById(R.id.tv_voltage);
		tv_current = (TextView) findViewById(R.id.tv_current);
		tv_elec = (TextView) findViewById(R.id.tv_elec);
		tv_amt = (TextView) findViewById(R.id.tv_amt);
		tv_flowno = (TextView) findViewById(R.id.tv_flowno);
		tv_flowno.setText(tradeno);

		tv_eqpt_no = (TextView) findViewById(R.id.tv_eqpt_no);
		tv_eqpt_no.setText(stakeno);

		img_gzzt = (ImageView) findViewById(R.id.tv_gzzt);
		stopChg = (LinearLayout) findViewById(R.id.ll_stop_chg);
		chg_status = (TextView) findViewById(R.id.chg_monitor_status);

		// 进度水波纹
		mWaterWaveView = (WaterWaveView) findViewById(R.id.wave_view);
		// Idle wave level, which drops to 0.3 when the working state first appears.
		mWaterWaveView.setmWaterLevel(0.4f);

		// Polls the monitor endpoint every 10 seconds until polling is stopped
		Thread readtd = new Thread() {

			@Override
			public void run() {
				// Without a stake number the thread ends at once and nothing is ever polled.
				if (!StringUtils.isEmpty(stakeno)) {
					while (isPolling) {
						obtainRechgInfo();
						try {
							// An interrupt only prints the trace. The loop keeps going until
							// isPolling is false.
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			};
		};
		readtd.start();
	}

	/**
	 * Runs on the polling thread and blocks on the network. A failed request, a success value
	 * other than "true" or an unknown type posts nothing, so the screen keeps its last readings
	 * until the next poll.
	 */
	public void obtainRechgInfo() {
		String urlStr = AppHelper.HTTPRUL + "a/app/trade/monitor";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("stakeno", stakeno));
		params.add(new BasicNameValuePair("tradeno", tradeno));
		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		if (respone.IsOk) {
			String msg = respone.ResponseText;
			try {
				JSONObject jsonObject = new JSONObject(msg);
				if ("true".equals(jsonObject.getString("success"))) {
					// data is read before type is checked, so a reply without it throws here and
					// is only logged.
					JSONObject data = jsonObject.getJSONObject("data");
					if ("01".equals(jsonObject.getString("type"))) {
						mHandler.obtainMessage(MON_PAY, data).sendToTarget();
					} else if ("02".equals(jsonObject.getString("type"))) {
						mHandler.obtainMessage(MON_DATA, data).sendToTarget();
					} else if ("03".equals(jsonObject.getString("type"))) {
						mHandler.obtainMessage(MON_QUIT, data).sendToTarget();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("evcg", e.getMessage());
			}
		}
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MON_DATA:
				// Each reading is shown with two decimals, for example a vol of "220.456" becomes
				// "220.46", and empty values show "0.00". A missing key or non-numeric value
				// throws, skipping the remaining fields for this poll.
				if (msg.obj != null) {
					try {
						JSONObject data = (JSONObject) msg.obj;
						DecimalFormat df = new DecimalFormat("0.00");
						if (StringUtils.isEmpty(data.getString("vol"))) {
							tv_voltage.setText("0.00");
						} else {
							tv_voltage.setText(df.format(Double.parseDouble(data.getString("vol"))));
						}

						if (StringUtils.isEmpty(data.getString("cur"))) {
							tv_current.setText("0.00");
						} else {
							tv_current.setText(df.format(Double.parseDouble(data.getString("cur"))));
						}

						if (StringUtils.isEmpty(data.getString("power"))) {
							tv_elec.setText("0.00kWh");
						} else {
							tv_elec.setText(df.format(Double.parseDouble(data.getString("power"))) + "kWh");
						}

						if (StringUtils.isEmpty(data.getString("amt"))) {
							tv_amt.setText("0.00元");
						} else {
							tv_amt.setText(df.format(Double.parseDouble(data.getString("amt"))) + "元");
						}

						// The plug-in label tracks conn only until charging starts. After that it
						// keeps the charging label.
						if (!isRunning && !StringUtils.isEmpty(data.getString("conn"))) {
							String conn = data.getString("conn");
							if ("1".equals(conn)) {
								chg_status.setBackgroundResource(R.drawable.charge_monitor_connect);
								chg_status.setText("已插枪");
							} else {
								chg_status.setBackgroundResource(R.drawable.charge_monitor_disconnect);
								chg_status.setText("未插枪");
							}
						}

						// ws selects one of four stake icons, offline, error, ready or working.
						// Only "3" also switches the screen into its charging layout.
						if ("0".equals(data.getString("ws"))) {
							img_gzzt.setImageResource(R.mipmap.icon_stake_offline);
						} else if ("1".equals(data.getString("ws"))) {
							img_gzzt.setImageResource(R.mipmap.icon_stake_error);
						} else if ("2".equals(data.getString("ws"))) {
							img_gzzt.setImageResource(R.mipmap.icon_stake_ready);
						} else if ("3".equals(data.getString("ws"))) {
							img_gzzt.setImageResource(R.mipmap.icon_stake_work);
							if (!isRunning) {
								mWaterWaveView.setmWaterLevel(0.3f);
								mWaterWaveView.startWave();
								stopChg.setVisibility(View.VISIBLE);
								((ImageView) findViewById(R.id.roundProgressBar1)).setImageResource(R.mipmap.icon_charge_work);
								chg_status.setBackgroundResource(R.drawable.charge_monitor_work);
								chg_status.setText("充电");
								isRunning = true;
							}
						}
					} catch (Exception e) {
						Log.e("evcg", e.getMessage());
					}
				}
				break;
			case MON_PAY:
				// Dismisses any stop dialog and halts polling before handing the trade data, as a
				// JSON string extra, to the end screen and closing this one.
				if (dialog != null)
					dialog.dismiss();
				isPolling = false;
				if (msg.obj != null) {
					Intent intent = new Intent();
					intent.setClass(ChargeMonitorActivity.this, ChargeEndActivity.class);
					intent.putExtra("data", ((JSONObject) msg.obj).toString());
					startActivity(intent);
					backBtn(null);
				}
				break;
			case MON_QUIT:
				if (dialog != null)
					dialog.dismiss();
				isPolling = false;
				// Copies four fields into a Bundle extra. If any field is missing the exception is
				// logged and this screen stays open, though polling has already stopped.
				if (msg.obj != null) {
					try {
						Intent intent = new Intent();
						intent.setClass(ChargeMonitorActivity.this, ChargeQuitActivity.class);
						JSONObject jo = (JSONObject) msg.obj;
						Bundle bundle = new Bundle();
						bundle.putString("tradeno", jo.getString("tradeno"));
						bundle.putString("stakeno", jo.getString("stakeno"));
						bundle.putString("addr", jo.getString("addr"));
						bundle.putString("time", jo.getString("time"));
						intent.putExtra("data", bundle);
						startActivity(intent);
						backBtn(null);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("evcg", e.getMessage());
					}
				}
				break;
			case MON_ERROR:
				if (dialog != null)
					dialog.dismiss();
				// Polling is left running here, so a failed stop request still lets monitoring
				// continue.
				if (msg.obj != null) {
					Toast.makeText(ChargeMonitorActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	};

	/**
	 * The dialog is shown on the main thread before the request thread starts. A successful stop
	 * goes through MON_PAY exactly like monitor type 01. A server message, parse error or
	 * transport error each ends as MON_ERROR.
	 */
	public void stopChg(View v) {
		dialog = CustomProgressDialog.createDialog(ChargeMonitorActivity.this);
		dialog.setMessage("正在停止充电……");
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = AppHelper.HTTPRUL + "a/app/trade/stopchg";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("tradeno", tradeno));
				params.add(new BasicNameValuePair("stakeno", stakeno));
				WebHelperResponse respone = WebHepler.postData(url, params);
				if (respone.IsOk) {
					String msg = respone.ResponseText;
					try {
						JSONObject jsonObject = new JSONObject(msg);
						String success = jsonObject.getString("success");
						if ("true".equals(success)) {
							mHandler.obtainMessage(MON_PAY, jsonObject.getJSONObject("data")).sendToTarget();
						} else {
							mHandler.obtainMessage(MON_ERROR, jsonObject.getString("message")).sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.obtainMessage(MON_ERROR, "解析交易数据出现异常，请重试！").sendToTarget();
					}
				} else {
					mHandler.obtainMessage(MON_ERROR, respone.ErrMsg).sendToTarget();
				}
			}
		}).start();
	}

	public void backBtn(View v) {
		// Clearing the flag first lets the polling loop exit even though the thread is not
		// interrupted.
		isPolling = false;
		MainApplication.getInstance().removeActivity(this);
		finish();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the back key is handled here. Registry removal for this path happens in onDestroy.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			isPolling = false;
			finish();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Clears polling again so that any other path that destroys the activity also ends the
		// loop.
		isPolling = false;
		MainApplication.getInstance().removeActivity(this);
		finish();
		super.onDestroy();
	}
}
