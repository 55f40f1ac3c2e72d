/*
 * Loads one charging trade, chosen by the "id" extra, and lets the user pay for it, open its
 * monitor, or rate it. Each server call runs on a new thread that writes results into the
 * activity's fields and tempList, then sends MSG_DATA, MSG_ERROR or PAY_SUCC to mHandler, which
 * updates the views on the main thread. The tradeno stored by the detail load is what the pay,
 * monitor and review actions send, so they rely on that load having finished. Review taps change
 * the icons at once and rely on MSG_ERROR to restore them if the server refuses.
 */
package com.dormedor.ev1886.charge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeDetailActivity extends BaseActivity {
	/**
	 * MSG_ERROR carries the text to toast in obj; MSG_DATA and PAY_SUCC carry nothing and read the
	 * fields instead.
	 */
	private static final int MSG_DATA = 0;
	private static final int MSG_ERROR = 1;
	private static final int PAY_SUCC = 2;

	private CustomProgressDialog dialog = null;
	private String id;
	private ListView mListView;
	private ArrayList<HashMap<String, Object>> chargeList;
	private ArrayList<HashMap<String, Object>> tempList;
	/**
	 * review is "0" for good or "1" for bad, as the handler maps it to icons; ispay "01" shows the
	 * payment panel and "99" blocks reviewing. These fields are written on worker threads and read
	 * when handler messages arrive.
	 */
	private String review;
	private String ispay = "01";
	private String stakeno;
	private String tradeno;
	private String addr;
	private String endtime;
	private String rcvamt;

	private ImageView goodReview = null;
	private ImageView badReview = null;
	private SimpleAdapter chargeAdapter = null;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Intent intent;
			switch (msg.what) {
			case MSG_DATA:
				if (dialog != null) {
					dialog.dismiss();
				}
				if ("0".equals(review)) {
					goodReview.setImageResource(R.mipmap.icon_good_pressed);
					badReview.setImageResource(R.mipmap.icon_bad_normal);
				} else if ("1".equals(review)) {
					goodReview.setImageResource(R.mipmap.icon_good_normal);
					badReview.setImageResource(R.mipmap.icon_bad_pressed);
				}
				TextView stakeNo = (TextView) findViewById(R.id.txt_stake_no);
				stakeNo.setText(stakeno);
				TextView stakeAddr = (TextView) findViewById(R.id.txt_stake_addr);
				stakeAddr.setText(addr);
				// A non-empty endtime shows the pay button; an empty one shows the monitor button
				// instead.
				if ("01".equals(ispay)) {
					LinearLayout pay = (LinearLayout) findViewById(R.id.lvw_pay_submit);
					pay.setVisibility(View.VISIBLE);
					if (!StringUtils.isEmpty(endtime)) {
						Button btn_pay = (Button) findViewById(R.id.btn_pay_submit);
						btn_pay.setVisibility(View.VISIBLE);
						Button btn_moni = (Button) findViewById(R.id.btn_moni_submit);
						btn_moni.setVisibility(View.GONE);
					} else {
						Button btn_pay = (Button) findViewById(R.id.btn_pay_submit);
						btn_pay.setVisibility(View.GONE);
						Button btn_moni = (Button) findViewById(R.id.btn_moni_submit);
						btn_moni.setVisibility(View.VISIBLE);
					}
				}
				// The rows parsed on the worker thread replace the list here, on the main thread,
				// where the adapter reads them.
				chargeList.clear();
				chargeList.addAll(tempList);
				chargeAdapter.notifyDataSetChanged();
				break;
			case MSG_ERROR:
				if (dialog != null) {
					dialog.dismiss();
				}
				// a failed review puts the icons back on the stored review
				goodReview.setImageResource("0".equals(review) ? R.mipmap.icon_good_pressed : R.mipmap.icon_good_normal);
				badReview.setImageResource("1".equals(review) ? R.mipmap.icon_bad_pressed : R.mipmap.icon_bad_normal);
				if (msg.obj != null) {
					Toast.makeText(ChargeDetailActivity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			case PAY_SUCC:
				if (dialog != null) {
					dialog.dismiss();
				}
				intent = new Intent();
				intent.setClass(ChargeDetailActivity.this, PayResultSuccActivity.class);
				// rcvamt was stored already formatted by obtainChargeInfo, so that text is what
				// the result screen receives; verify is sent empty.
				intent.putExtra("amt", rcvamt);
				intent.putExtra("tradeno", tradeno);
				intent.putExtra("verify", "");
				startActivity(intent);
				// Finishing here means pressing back from the result screen does not return to
				// this trade.
				backBtn(null);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_detail);
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		dialog.show();
		Intent intent = this.getIntent();
		id = intent.getStringExtra("id");
		chargeList = new ArrayList<>();
		mListView = (ListView) findViewById(R.id.lvw_charge_end);
		String[] names = { "info_field", "info_value" };
		chargeAdapter = new SimpleAdapter(this, chargeList,
				R.layout.lvw_charge_detail, names, new int[] {
						R.id.info_field, R.id.info_value });
		mListView.setAdapter(chargeAdapter);
		// The detail request runs off the main thread; MSG_DATA or MSG_ERROR then dismisses the
		// dialog shown above.
		new Thread(new Runnable() {
			@Override
			public void run() {
				obtainChargeInfo(id);
			}
		}).start();
		goodReview = (ImageView) findViewById(R.id.img_good_review);
		badReview = (ImageView) findViewById(R.id.img_bad_review);
	}

	/**
	 * review and ispay are read with getString, which throws when a key is missing, so such a
	 * response ends in the generic MSG_ERROR toast. The rows are trade number, start time, end
	 * time, power in KWh and amount in 元, with an empty power or amount giving an empty value.
	 */
	private void obtainChargeInfo(String id) {
		tempList = new ArrayList<HashMap<String, Object>>();

		String urlStr = AppHelper.HTTPRUL + "a/app/trade/tradedetail";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", id));
		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		if (respone.IsOk) {
			String msg = respone.ResponseText;
			try {
				JSONObject jsonObject = new JSONObject(msg);
				String success = jsonObject.getString("success");
				if ("true".equals(success)) {
					JSONObject data = jsonObject.getJSONObject("data");
					if (data != null) {
						review = data.getString("review");
						ispay = data.getString("ispay");
						addr = StringUtils.getString(data, "addr");
						stakeno = StringUtils.getString(data, "stakeno");
						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("info_field", "交易流水:");
						tradeno = StringUtils.getString(data, "tradeno");
						map.put("info_value", tradeno);
						tempList.add(map);
						HashMap<String, Object> map1 = new HashMap<String, Object>();
						map1.put("info_field", "开始时间:");
						map1.put("info_value",
								StringUtils.getString(data, "starttime"));
						tempList.add(map1);
						HashMap<String, Object> map2 = new HashMap<String, Object>();
						map2.put("info_field", "完成时间:");
						endtime = StringUtils.getString(data, "endtime");
						map2.put("info_value", endtime);
						tempList.add(map2);
						HashMap<String, Object> map3 = new HashMap<String, Object>();
						map3.put("info_field", "总  电  量:");
						String power = StringUtils.getString(data, "power");
						if (StringUtils.isEmpty(power)) {
							map3.put("info_value", "");
						} else {
							map3.put("info_value",
									StringUtils.formatDec(power) + "KWh");
						}
						tempList.add(map3);
						HashMap<String, Object> map4 = new HashMap<String, Object>();
						map4.put("info_field", "消费金额:");
						rcvamt = StringUtils.getString(data, "rcvamt");
						if (StringUtils.isEmpty(rcvamt)) {
							map4.put("info_value", "");
						} else {
							rcvamt = StringUtils.formatDec(rcvamt);
							map4.put("info_value",
									StringUtils.formatDec(rcvamt) + "元");
						}
						tempList.add(map4);
					}
					mHandler.sendEmptyMessage(MSG_DATA);
				} else {
					mHandler.obtainMessage(MSG_ERROR,
							jsonObject.getString("message")).sendToTarget();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(MSG_ERROR, "获取充电信息失败，请重试")
						.sendToTarget();
			}
		} else {
			mHandler.obtainMessage(MSG_ERROR, respone.ErrMsg).sendToTarget();
		}
	}

	/**
	 * Posts the stored tradeno to the pay endpoint; success sends PAY_SUCC, which opens the result
	 * screen and closes this one, and any failure toasts the server message or error text through
	 * MSG_ERROR. The new dialog replaces the field so the handler dismisses this one.
	 */
	public void paySubmit(View view) {
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = AppHelper.HTTPRUL + "a/app/trade/paychg";
				List<NameValuePair> params = new ArrayList<>();
				params.add(new BasicNameValuePair("tradeno", tradeno));
				WebHelperResponse respone = WebHepler.postData(url, params);
				if (respone.IsOk) {
					String msg = respone.ResponseText;
					try {
						JSONObject jsonObject = new JSONObject(msg);
						String success = jsonObject.getString("success");
						if ("true".equals(success)) {
							mHandler.sendEmptyMessage(PAY_SUCC);
						} else {
							mHandler.obtainMessage(MSG_ERROR,
									jsonObject.getString("message"))
									.sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.obtainMessage(MSG_ERROR, "结算出现异常，请稍后重试！")
								.sendToTarget();
					}
				} else {
					mHandler.obtainMessage(MSG_ERROR, respone.ErrMsg)
							.sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Passes the stake and trade numbers to the monitor screen, then closes this one.
	 */
	public void moniSubmit(View view) {
		Intent intent = new Intent();
		intent.putExtra("stakeno", stakeno);
		intent.putExtra("tradeno", tradeno);
		intent.setClass(this, ChargeMonitorActivity.class);
		startActivity(intent);
		backBtn(null);
	}

	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		finish();
	}

	/**
	 * Ignored when ispay is "99" or the stored review is already good; otherwise the icons switch
	 * before the request so the tap shows at once.
	 */
	public void doGoodReview(View view) {
		if ("99".equals(ispay) || "0".equals(review)) {
			return;
		}
		goodReview.setImageResource(R.mipmap.icon_good_pressed);
		badReview.setImageResource(R.mipmap.icon_bad_normal);
		doReview("0");
	}

	/**
	 * Mirrors doGoodReview for the bad review "1".
	 */
	public void doBadReview(View view) {
		if ("99".equals(ispay) || "1".equals(review)) {
			return;
		}
		goodReview.setImageResource(R.mipmap.icon_good_normal);
		badReview.setImageResource(R.mipmap.icon_bad_pressed);
		doReview("1");
	}

	/**
	 * Sends tradeno with the chosen value ("0" good, "1" bad). On success only the review field
	 * changes, since the icons already show it; on failure MSG_ERROR resets them from the
	 * unchanged review.
	 */
	private void doReview(final String r) {
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后...");
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String urlStr = AppHelper.HTTPRUL + "a/app/chg/review";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("tradeno", tradeno));
				params.add(new BasicNameValuePair("review", r));
				WebHelperResponse respone = WebHepler.postData(urlStr, params);
				if (dialog != null) {
					dialog.dismiss();
				}
				if (respone.IsOk) {
					String msg = respone.ResponseText;
					try {
						JSONObject jsonObject = new JSONObject(msg);
						String success = jsonObject.getString("success");
						if ("true".equals(success)) {
							review = r;
						} else {
							mHandler.obtainMessage(MSG_ERROR,
									jsonObject.getString("message"))
									.sendToTarget();
						}
					} catch (JSONException e) {
						mHandler.obtainMessage(MSG_ERROR, "评价失败！")
								.sendToTarget();
					}
				} else {
					mHandler.obtainMessage(MSG_ERROR, respone.ErrMsg)
							.sendToTarget();
				}
			}
		}).start();
	}
}
