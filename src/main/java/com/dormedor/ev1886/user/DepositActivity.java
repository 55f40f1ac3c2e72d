/*
 * Runs a deposit screen where the user enters an amount, sees the account balance and a converted
 * real amount, and pays it through Alipay or WeChat. onCreate takes payno and amt from the
 * starting intent, starts a background balance request, and wires up the amount field and the
 * payment radio group. chargePay checks the amount and starts a worker thread that asks the server
 * for an order. On the Alipay path that thread runs the SDK and posts the result; on the WeChat
 * path it builds and signs a PayReq and passes it to the WeChat API. Worker threads reach the UI
 * only through mHandler, and amt, realamt, payno and chg_rate are shared between the UI thread and
 * those workers.
 */
package com.dormedor.ev1886.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.charge.PayResultFailActivity;
import com.dormedor.ev1886.charge.PayResultSuccActivity;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.pay.alipay.PayResult;
import com.dormedor.ev1886.pay.wechat.WechatUtil;
import com.dormedor.ev1886.utils.StringUtils;
import com.dormedor.ev1886.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DepositActivity extends BaseActivity {

	/**
	 * Replaced on each payment attempt and dismissed by the worker thread once the server reply or
	 * an exception arrives.
	 */
	private CustomProgressDialog dialog = null;
	/**
	 * Chooses which branch of chargePay runs; it starts as "alipay" and only the radio group
	 * listener changes it.
	 */
	private String payStyle = "alipay";
	/**
	 * These four codes are the msg.what values that mHandler switches on; any other value is
	 * ignored.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	private static final int TRADE_AMT_BALANCE = 3;
	private static final int TRADE_PAY_ERROR = 4;
	/**
	 * Starts as the intent's "amt" extra, is kept in sync with the amount field on every edit, and
	 * is read again in chargePay.
	 */
	private String amt;
	/**
	 * Holds amt times chg_rate formatted to two decimals, or "" when amt is empty or not a number;
	 * it is sent to the server as "realamt".
	 */
	private String realamt;
	/**
	 * Starts as the intent's "payno" extra and is replaced whenever a server order reply carries a
	 * payno.
	 */
	private String payno;
	private EditText money;
	private TextView realmoney;
	private RadioGroup radioGroup;
	private RadioButton alipayRadio;
	private RadioButton wechatRadio;
	private IWXAPI api;
	/**
	 * Stays 1.00 until a successful balance reply supplies "rate".
	 */
	private double chg_rate = 1.00;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_deposit);
		// The balance reply is handled by mHandler on the main thread, which runs only after
		// onCreate returns, so realmoney is assigned by the time the reply is handled.
		this.accountBalance();
		// Registers the app id on the same IWXAPI instance that the WeChat branch of chargePay
		// later uses for sendReq.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
		Intent intent = this.getIntent();
		payno = intent.getStringExtra("payno");
		amt = intent.getStringExtra("amt");
		money = (EditText) this.findViewById(R.id.txt_account_money);
		// setText(amt) comes after the listener and realmoney below, so the amount from the intent
		// gets its real amount at once, even if the balance reply never arrives.
		money.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Writes the latest text back into amt, so the balance handler recomputes the real
				// amount from the current input.
				amt = money.getText().toString();
				if (StringUtils.isEmpty(amt)) {
					realamt = "";
					realmoney.setText("");
				} else {
					DecimalFormat df = new DecimalFormat("0.00");
					// The real amount is the typed amount times the server rate, to two decimals.
					// For example, 100 at rate 0.95 gives "95.00". Until the balance reply arrives
					// the rate stays 1.00, so the real amount equals the typed one. A number still
					// being typed, such as a lone ".", has no real amount yet.
					try {
						realamt = df.format(Double.parseDouble(amt) * chg_rate);
					} catch (NumberFormatException e) {
						realamt = "";
					}
					realmoney.setText(realamt);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		// Must be assigned before the setText on the next line, because that call fires the
		// watcher, which writes into realmoney.
		realmoney = (TextView) this.findViewById(R.id.txt_real_money);
		money.setText(amt);
		radioGroup = (RadioGroup) this.findViewById(R.id.rg_group_type);
		alipayRadio = (RadioButton) this.findViewById(R.id.rb_alipay);
		wechatRadio = (RadioButton) this.findViewById(R.id.rb_wechat);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A checked id that matches neither button leaves payStyle unchanged.
				if (checkedId == alipayRadio.getId()) {
					payStyle = "alipay";
				} else if (checkedId == wechatRadio.getId()) {
					payStyle = "wechat";
				}
			}
		});
	}

	/**
	 * Posts to the balance endpoint with no parameters on a new thread. When success is "true" it
	 * stores the rate and posts the balance. Otherwise it posts a TRADE_PAY_ERROR carrying the
	 * server message, the JSON exception text or the connection error. A missing "rate" or "amt"
	 * key throws a JSONException, which also takes the error path.
	 */
	private void accountBalance() {
		Thread accountThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String urlStr = AppHelper.HTTPRUL + "a/app/usr/account/balance";
				WebHelperResponse respone = WebHepler.postData(urlStr, null);
				if (respone.IsOk) {
					String msg = respone.ResponseText;
					try {
						JSONObject jsonObject = new JSONObject(msg);
						String success = jsonObject.getString("success");
						if ("true".equals(success)) {
							// the rate must be set before the handler recomputes the real amount
							chg_rate = Double.parseDouble(jsonObject.getString("rate"));
							// This "amt" is the account balance shown on screen, not the deposit
							// amount held in the field.
							mHandler.obtainMessage(TRADE_AMT_BALANCE, jsonObject.getString("amt")).sendToTarget();
						} else {
							mHandler.obtainMessage(TRADE_PAY_ERROR, jsonObject.getString("message")).sendToTarget();
						}
					} catch (JSONException e) {
						Log.e("evcg", e.getMessage());
						mHandler.obtainMessage(TRADE_PAY_ERROR, e.getMessage()).sendToTarget();
					}
				} else {
					Log.e("evcg", respone.ErrMsg);
					mHandler.obtainMessage(TRADE_PAY_ERROR, respone.ErrMsg).sendToTarget();
				}
			}
		});
		accountThread.start();
	}

	/**
	 * Button handler. Empty text, text that is not a number and amounts at or below zero are
	 * rejected with a toast. Otherwise only the branch matching payStyle starts a worker thread.
	 */
	public void chargePay(View view) {
		// Looks up the same view as money, so amt here matches what the watcher last saw.
		EditText account = (EditText) this.findViewById(R.id.txt_account_money);
		amt = account.getText().toString();
		if (!StringUtils.isEmpty(amt)) {
			double value;
			try {
				value = Double.parseDouble(amt);
			} catch (NumberFormatException e) {
				// Non-numeric text counts as 0 and is rejected below; for example, "." gives 0.
				value = 0;
			}
			if (value <= 0) {
				Toast.makeText(DepositActivity.this, "请确认支付金额有效，然后重新支付", Toast.LENGTH_SHORT).show();
			} else {
				// Both branches test payStyle, which holds a single value, so at most one worker
				// thread starts per tap.
				if ("alipay".equals(payStyle)) {
					dialog = CustomProgressDialog.createDialog(this);
					dialog.setMessage("支付交易进行中...");
					dialog.show();
					Runnable payRunnable = new Runnable() {
						@Override
						public void run() {
							try {
								String data = obtainAlipayOrder(amt, realamt, payno);
								if (dialog != null) {
									dialog.dismiss();
								}
								JSONObject jsonObject = new JSONObject(data);
								String success = jsonObject.getString("success");
								// The local fallback replies carry no payno; the stored one is then
								// kept. The stored payno is reused on the next attempt and passed to
								// the success screen.
								payno = jsonObject.optString("payno", payno);
								if ("true".equals(success)) {
									// PayTask.pay blocks until the Alipay flow returns, which is
									// why it runs on this worker thread; its result string reaches
									// mHandler as SDK_PAY_FLAG.
									final PayTask alipay = new PayTask(DepositActivity.this);
									final String payInfo = jsonObject.getString("data");
									// 调用支付接口，获取支付结果
									String result = alipay.pay(payInfo);
									Message msg = new Message();
									msg.what = SDK_PAY_FLAG;
									msg.obj = result;
									mHandler.sendMessage(msg);
								} else {
									Message msg = new Message();
									msg.what = TRADE_PAY_ERROR;
									msg.obj = jsonObject.getString("message");
									mHandler.sendMessage(msg);
								}
							} catch (Exception e) {
								Log.v("error", e.getMessage());
								if (dialog != null) {
									dialog.dismiss();
								}
								Message msg = new Message();
								msg.what = TRADE_PAY_ERROR;
								msg.obj = e.getMessage();
								mHandler.sendMessage(msg);
							}
						}
					};
					Thread payThread = new Thread(payRunnable);
					payThread.start();
				}

				if ("wechat".equals(payStyle)) {
					dialog = CustomProgressDialog.createDialog(this);
					dialog.setMessage(getString(R.string.getting_prepayid));
					dialog.show();
					Runnable payRunnable = new Runnable() {
						@Override
						public void run() {
							try {
								String data = genPrepay(amt, realamt, payno);
								if (dialog != null) {
									dialog.dismiss();
								}
								JSONObject jsonObject = new JSONObject(data);
								String success = jsonObject.getString("success");
								payno = jsonObject.optString("payno", payno);
								if ("true".equals(success)) {
									// The data object must hold appid, mchid and prepayid; a
									// missing key throws and lands in the catch below.
									JSONObject json = jsonObject.getJSONObject("data");
									PayReq req = new PayReq();
									req.appId = json.getString("appid");
									req.partnerId = json.getString("mchid");
									req.prepayId = json.getString("prepayid");
									req.packageValue = "prepay_id=" + json.getString("prepayid");
									// The nonce and timestamp are generated on the device, and
									// req.sign is computed from these six values, so they must be
									// final before genAppSign runs.
									req.nonceStr = WechatUtil.genNonceStr();
									req.timeStamp = String.valueOf(WechatUtil.genTimeStamp());
									List<NameValuePair> signParams = new LinkedList<NameValuePair>();
									signParams.add(new BasicNameValuePair("appid", req.appId));
									signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
									signParams.add(new BasicNameValuePair("package", req.packageValue));
									signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
									signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
									signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));
									req.sign = WechatUtil.genAppSign(signParams);

									// These static fields are set before sendReq, so they are
									// already in place when the WeChat result can come back.
									WXPayEntryActivity.type = "card";
									WXPayEntryActivity.tradeno = payno;
									WXPayEntryActivity.fee = "" + amt;
									// Unlike the Alipay path, nothing is posted to mHandler after
									// sendReq.
									api.sendReq(req);
								} else {
									Message msg = new Message();
									msg.what = TRADE_PAY_ERROR;
									msg.obj = jsonObject.getString("message");
									mHandler.sendMessage(msg);
								}
							} catch (Exception e) {
								Log.v("error", e.getMessage());
								if (dialog != null) {
									dialog.dismiss();
								}
								Message msg = new Message();
								msg.what = TRADE_PAY_ERROR;
								msg.obj = e.getMessage();
								mHandler.sendMessage(msg);
							}
						}
					};
					Thread payThread = new Thread(payRunnable);
					payThread.start();
				}
			}
		} else {
			Toast.makeText(DepositActivity.this, "请确认金额，然后开始支付", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Posts amt, realamt and payno to the Alipay endpoint and returns the body only if it parses
	 * as a JSONObject. Otherwise it returns a local JSON text with success 'false' and a message,
	 * so the caller always gets text it can parse with success and message keys.
	 */
	private String obtainAlipayOrder(String amt, String realamt, String payno) {
		String urlStr = AppHelper.HTTPRUL + "a/app/usr/account/alipay";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("amt", amt));
		params.add(new BasicNameValuePair("realamt", realamt));
		params.add(new BasicNameValuePair("payno", payno));
		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		String result;
		if (respone.IsOk) {
			result = respone.ResponseText;
			try {
				new JSONObject(result);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				result = "{success:'false',message:'解析返回数据时出现异常！'}";
			}
		} else {
			result = "{success:'false',message:'连接不到服务器！'}";
		}
		return result;
	}

	/**
	 * Follows the same pattern as obtainAlipayOrder for the WeChat endpoint; the caller expects
	 * "data" in a successful reply to be an object.
	 */
	private String genPrepay(String amt, String realamt, String payno) {
		String urlStr = AppHelper.HTTPRUL + "a/app/usr/account/wechat";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("amt", amt));
		params.add(new BasicNameValuePair("realamt", realamt));
		params.add(new BasicNameValuePair("payno", payno));
		WebHelperResponse respone = WebHepler.postData(urlStr, params);
		String result;
		if (respone.IsOk) {
			result = respone.ResponseText;
			try {
				new JSONObject(result);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				result = "{success:'false',message:'解析返回数据时出现异常！'}";
			}
		} else {
			result = "{success:'false',message:'连接不到服务器！'}";
		}
		return result;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				String resultStatus = payResult.getResultStatus();
				String success = payResult.getSuccess();
				String totalFee = payResult.getTotal_fee();

				// 判断resultStatus 为9000且success为true则代表支付成功
				if (TextUtils.equals(resultStatus, "9000") && "true".equalsIgnoreCase(success)) {
					Intent intent = new Intent();
					intent.putExtra("tradeno", payno);
					intent.putExtra("amt", totalFee);
					intent.setClass(DepositActivity.this, PayResultSuccActivity.class);
					startActivity(intent);
					backBtn(null);
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(DepositActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

					} else {
						// Statuses 4000 and 6002 open the failure screen with different messages;
						// any other status shows nothing.
						if (TextUtils.equals(resultStatus, "4000")) {
							Intent intent = new Intent();
							intent.putExtra("msg", "订单支付失败");
							intent.setClass(DepositActivity.this, PayResultFailActivity.class);
							startActivity(intent);
						} else {
							if (TextUtils.equals(resultStatus, "6002")) {
								Intent intent = new Intent();
								intent.putExtra("msg", "网络连接出错");
								intent.setClass(DepositActivity.this, PayResultFailActivity.class);
								startActivity(intent);
							}
						}
					}
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				Toast.makeText(DepositActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
			// Shows the balance and then recomputes the real amount with the rate that
			// accountBalance set just before posting, using the same formula as the watcher; for
			// example, amt "200" at rate 0.9 gives "180.00".
			case TRADE_AMT_BALANCE: {
				Object o = msg.obj;
				if (o != null) {
					TextView balance = (TextView) DepositActivity.this.findViewById(R.id.txt_account_balance);
					balance.setText(StringUtils.formatDec(o.toString()));
					if (StringUtils.isEmpty(amt)) {
						realamt = "";
						realmoney.setText("");
					} else {
						DecimalFormat df = new DecimalFormat("0.00");
						try {
							realamt = df.format(Double.parseDouble(amt) * chg_rate);
						} catch (NumberFormatException e) {
							realamt = "";
						}
						realmoney.setText(realamt);
					}
				}
				break;
			}
			// A null message, such as one from an exception with no message text, shows no toast.
			case TRADE_PAY_ERROR: {
				Object o = msg.obj;
				if (o != null) {
					Toast.makeText(DepositActivity.this, o.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Shows the Alipay SDK version string as a toast.
	 */
	public void getSDKVersion() {
		PayTask payTask = new PayTask(this);
		String version = payTask.getVersion();
		Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs checkAccountIfExist on a worker thread and posts the boolean as SDK_CHECK_FLAG, which
	 * mHandler shows as a toast.
	 */
	public void check(View v) {
		Runnable checkRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask payTask = new PayTask(DepositActivity.this);
				boolean isExist = payTask.checkAccountIfExist();

				Message msg = new Message();
				msg.what = SDK_CHECK_FLAG;
				msg.obj = isExist;
				mHandler.sendMessage(msg);
			}
		};
		Thread checkThread = new Thread(checkRunnable);
		checkThread.start();

	}

	/**
	 * Removes this activity from the application's activity list before finishing; the Alipay
	 * success path calls it with null.
	 */
	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}

}
