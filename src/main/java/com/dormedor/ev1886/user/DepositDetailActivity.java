/*
 * Shows the details of one deposit record, named by the "id" intent extra, and lets the user pay,
 * cancel or delete it depending on its status. onCreate starts a worker thread that posts the id
 * to the detail endpoint and builds label/value rows into tempList. It then sends a MSG message to
 * msgHandler, which on the UI thread copies those rows into the adapter's list and picks the
 * visible buttons from the status. Cancel and delete each ask for confirmation, show the progress
 * dialog and post the id on a worker thread. On success they set RESULT_OK and finish; otherwise
 * the error text reaches the handler as an EXCEPTION message.
 */
package com.dormedor.ev1886.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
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
import com.dormedor.ev1886.utils.PropUtils;
import com.dormedor.ev1886.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DepositDetailActivity extends BaseActivity {

	/**
	 * Message codes read by msgHandler: MSG carries the status and refreshes rows and buttons,
	 * SUBMIT only dismisses the progress dialog, and EXCEPTION shows msg.obj as a toast.
	 */
	private static final int MSG = 0;
	private static final int SUBMIT = 1;
	private static final int EXCEPTION = 2;
	/**
	 * Progress dialog shared by loading, cancel and delete; cancel and delete each replace it with
	 * a new instance, and onDestroy dismisses whichever one is current.
	 */
	private CustomProgressDialog dialog = null;
	private ListView mListView;
	/**
	 * rechgList is the list the adapter holds, so it is only changed in place on the UI thread;
	 * tempList is filled by the worker thread and copied in when MSG arrives.
	 */
	private ArrayList<HashMap<String, Object>> rechgList;
	private ArrayList<HashMap<String, Object>> tempList;
	private Button deposit_pay;
	private Button deposit_cancle;
	private Button deposit_delete;
	private String id;
	/**
	 * pay_no and amt_real are set while parsing the detail response and forwarded by the pay
	 * button; until loading reaches them they hold null and 0.
	 */
	private String pay_no;
	/**
	 * Holds the paystatus from the response; it stays null if loading stops before that field is
	 * read.
	 */
	private String status;
	private double amt_real = 0;
	private SimpleAdapter rechgAdapter = null;
	private CustomHandler<DepositDetailActivity> msgHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_deposit_detail);
		// The handler must exist before the worker thread starts, because obtainChargeInfo sends
		// every result to it.
		initHandler();
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		dialog.show();
		// Every request made by this screen posts this id.
		id = getIntent().getStringExtra("id");
		initButton();

		rechgList = new ArrayList<HashMap<String, Object>>();
		mListView = (ListView) findViewById(R.id.lvw_charge_end);
		// Each row map uses the keys info_field and info_value, bound in that order to the two
		// text views of lvw_charge_detail.
		String[] names = { "info_field", "info_value" };
		rechgAdapter = new SimpleAdapter(this, rechgList,
				R.layout.lvw_charge_detail, names, new int[] { R.id.info_field,
						R.id.info_value });
		mListView.setAdapter(rechgAdapter);
		// The network call runs off the main thread, and its results come back only through
		// msgHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				obtainChargeInfo();
			}
		}).start();

	}

	private void initHandler() {
		// The handler is given this activity and reads it back through getReference().get(); when
		// that yields null, no message is acted on.
		msgHandler = new CustomHandler<DepositDetailActivity>(this) {
			@Override
			public void handleMessage(Message msg) {
				DepositDetailActivity outer = getReference().get();

				if (outer != null) {
					switch (msg.what) {
					case MSG:
						if (dialog != null) {
							dialog.dismiss();
						}
						// Status "01" shows pay and cancel, "02" shows only delete, and any other
						// value, null included, hides all three buttons.
						String status = (String) msg.obj;
						if ("01".equals(status)) {
							deposit_pay.setVisibility(View.VISIBLE);
							deposit_cancle.setVisibility(View.VISIBLE);
							deposit_delete.setVisibility(View.GONE);
						} else if ("02".equals(status)) {
							deposit_pay.setVisibility(View.GONE);
							deposit_cancle.setVisibility(View.GONE);
							deposit_delete.setVisibility(View.VISIBLE);
						} else {
							deposit_pay.setVisibility(View.GONE);
							deposit_cancle.setVisibility(View.GONE);
							deposit_delete.setVisibility(View.GONE);
						}
						// MSG can arrive more than once for one load, so clearing first keeps the
						// rows from repeating.
						rechgList.clear();
						rechgList.addAll(tempList);
						rechgAdapter.notifyDataSetChanged();
						break;
					case SUBMIT:
						if (dialog != null) {
							dialog.dismiss();
						}
						break;
					case EXCEPTION:
						if (msg.obj != null) {
							Toast.makeText(DepositDetailActivity.this,
									msg.obj.toString(), Toast.LENGTH_SHORT)
									.show();
						}
						break;

					}
				}
			}
		};
	}

	private void initButton() {

		deposit_pay = (Button) findViewById(R.id.btn_deposit_pay);
		deposit_pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pay forwards payno and the amount as text; for example, amt_real 50.0 is sent as
				// "50.0".
				Intent intent = new Intent();
				intent.putExtra("payno", pay_no);
				intent.putExtra("amt", amt_real + "");
				intent.setClass(DepositDetailActivity.this,
						DepositActivity.class);
				startActivity(intent);
			}
		});

		deposit_cancle = (Button) findViewById(R.id.btn_deposit_cancle);
		deposit_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DepositDetailActivity.this);
				builder.setMessage("确定要取消订单？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The confirmation closes before the progress dialog appears, and
								// the request then runs on a new thread.
								dialog.dismiss();
								DepositDetailActivity.this.dialog = CustomProgressDialog
										.createDialog(DepositDetailActivity.this);
								DepositDetailActivity.this.dialog
										.setMessage("请稍后……");
								DepositDetailActivity.this.dialog.show();
								new Thread(new Runnable() {
									@Override
									public void run() {
										payCancle();
									}
								}).start();

							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				builder.show();
			}
		});

		deposit_delete = (Button) findViewById(R.id.btn_deposit_delete);
		deposit_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						DepositDetailActivity.this);
				builder.setTitle("提示");
				builder.setMessage("确定要删除订单？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Same flow as cancel, but the request goes to the delete
								// endpoint.
								DepositDetailActivity.this.dialog = CustomProgressDialog
										.createDialog(DepositDetailActivity.this);
								DepositDetailActivity.this.dialog
										.setMessage("请稍后……");
								DepositDetailActivity.this.dialog.show();
								new Thread(new Runnable() {
									@Override
									public void run() {
										payDelete();
									}
								}).start();

							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
							}
						});
				builder.show();
			}
		});

	}

	private void payCancle() {

		// Runs on a worker thread; the outcome depends first on respone.IsOk and then on the JSON
		// "success" field.
		String url = AppHelper.HTTPRUL + "a/app/usr/account/cancel";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", id));
		String response;
		WebHelperResponse respone = null;
		respone = WebHepler.postData(url, params);
		if (respone.IsOk) {
			response = respone.ResponseText;
			try {
				JSONObject jsonObject = new JSONObject(response);
				String success = jsonObject.getString("success");
				// success is compared as the string "true"; any other value shows the server's
				// "message" instead.
				if ("true".equals(success)) {
					dialog.dismiss();
					// RESULT_OK tells the caller the record changed.
					setResult(RESULT_OK, new Intent());
					// backBtn removes this activity from MainApplication's list and finishes it,
					// returning the result to the caller.
					backBtn(null);
				} else {
					dialog.dismiss();
					msgHandler
							.obtainMessage(EXCEPTION,
									jsonObject.getString("message"))
							.sendToTarget();
				}
			} catch (JSONException e) {
				// A parse failure or a missing key ends in the generic retry toast.
				e.printStackTrace();
				dialog.dismiss();
				msgHandler.obtainMessage(EXCEPTION, "操作失败，请重试")
						.sendToTarget();
			}
		} else {
			// When the transport fails, the text comes from WebHelperResponse.ErrMsg.
			dialog.dismiss();
			msgHandler.obtainMessage(EXCEPTION, respone.ErrMsg).sendToTarget();
		}
	}

	/**
	 * Works like payCancle against the delete endpoint; on success the caller also receives
	 * RESULT_OK.
	 */
	private void payDelete() {

		String url = AppHelper.HTTPRUL + "a/app/usr/account/del";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", id));
		String response;
		WebHelperResponse respone = null;
		respone = WebHepler.postData(url, params);
		if (respone.IsOk) {
			response = respone.ResponseText;
			try {
				JSONObject jsonObject = new JSONObject(response);
				String success = jsonObject.getString("success");
				if ("true".equals(success)) {
					dialog.dismiss();
					setResult(RESULT_OK, new Intent());
					backBtn(null);
				} else {
					dialog.dismiss();
					msgHandler
							.obtainMessage(EXCEPTION,
									jsonObject.getString("message"))
							.sendToTarget();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				dialog.dismiss();
				msgHandler.obtainMessage(EXCEPTION, "操作失败，请重试")
						.sendToTarget();
			}
		} else {
			dialog.dismiss();
			msgHandler.obtainMessage(EXCEPTION, respone.ErrMsg).sendToTarget();
		}
	}

	private void obtainChargeInfo() {
		// A new tempList for each call, so rows from an earlier load never mix in.
		tempList = new ArrayList<HashMap<String, Object>>();
		String urlStr = AppHelper.HTTPRUL + "a/app/usr/account/detail";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", id));
		String response;
		WebHelperResponse respone = null;
		respone = WebHepler.postData(urlStr, params);
		if (respone.IsOk) {
			response = respone.ResponseText;
			try {
				JSONObject jsonObject = new JSONObject(response);
				String success = jsonObject.getString("success");
				if ("true".equals(success)) {
					JSONObject data = jsonObject.getJSONObject("data");
					if (data != null) {

						HashMap<String, Object> map = new HashMap<String, Object>();
						map.put("info_field", "交易流水:");
						// payno is kept for the pay button and shown as the first row.
						pay_no = data.getString("payno");
						map.put("info_value", data.getString("payno"));
						tempList.add(map);

						status = data.getString("paystatus");

						// The type row appears only for status "99"; its text is looked up under
						// "type_code_" plus typecode, so typecode "3" reads "type_code_3".
						if ("99".equals(status)) {
							HashMap<String, Object> map1 = new HashMap<String, Object>();
							map1.put("info_field", "交易类型:");
							if (StringUtils.isEmpty(data.getString("typecode"))) {
								map1.put("info_value", "");
							} else {

								map1.put("info_value", PropUtils.getProperty("type_code_"+data.getString("typecode")));
							}
							tempList.add(map1);
						}
						HashMap<String, Object> map1 = null;

						map1 = new HashMap<String, Object>();
						map1.put("info_field", "充值金额:");
						// rcvamt is parsed to a double before display, so "100" becomes 100.0 and
						// shows as "100.0元"; an empty value leaves amt_real unchanged.
						if( !StringUtils.isEmpty(data.getString("rcvamt")) ){
							amt_real = Double.parseDouble(data
									.getString("rcvamt"));
							map1.put("info_value", amt_real + "元");
						}else{
							map1.put("info_value", "");
						}
						tempList.add(map1);

						map1 = new HashMap<String, Object>();
						map1.put("info_field", "实付金额:");
						// realamt is shown exactly as received, so "100" stays "100元".
						if( !StringUtils.isEmpty(data.getString("realamt")) ){
							map1.put("info_value", data.getString("realamt") + "元");
						}else{
							map1.put("info_value", "");
						}
						tempList.add(map1);

						// The payment method row is also limited to status "99"; paytype "1" and
						// "2" have their own labels, and anything else uses the fallback.
						if ("99".equals(status)) {
							map1 = new HashMap<String, Object>();
							map1.put("info_field", "支付方式:");
							if ("1".equals(data.getString("paytype"))) {
								map1.put("info_value", "支付宝");
							} else if ("2".equals(data.getString("paytype"))) {
								map1.put("info_value", "微信");
							} else {
								map1.put("info_value", "其它");
							}
							tempList.add(map1);
						}

						// Both times are shown as received, without formatting.
						HashMap<String, Object> map2 = new HashMap<String, Object>();
						map2.put("info_field", "创建时间:");
						map2.put("info_value", data.getString("createt"));
						tempList.add(map2);

						HashMap<String, Object> map3 = new HashMap<String, Object>();
						map3.put("info_field", "完成时间:");
						map3.put("info_value", data.getString("donet"));
						tempList.add(map3);

						map1 = new HashMap<String, Object>();

						map1.put("info_field", "交易状态:");
						// The status label is looked up under "pay_status_" plus the code, so "01"
						// reads "pay_status_01".
						if (status != null && !"".equals(status)) {
							map1.put("info_value",
									PropUtils.getProperty("pay_status_"+status));
						} else {
							map1.put("info_value", "");
						}
						tempList.add(map1);

					}

				} else {
					// When success is not "true", no rows are added, but the MSG at the end still
					// runs.
					msgHandler.obtainMessage(EXCEPTION,
							jsonObject.getString("message")).sendToTarget();
				}

			} catch (JSONException e) {
				// Rows added before the parse error stay in tempList and are shown when MSG is
				// handled.
				Message mymsg = new Message();
				mymsg.what = MSG;
				mymsg.obj = status;
				msgHandler.sendEmptyMessage(MSG);

				msgHandler.obtainMessage(EXCEPTION, "获取充值信息失败，请重试")
						.sendToTarget();
			}

		} else {
			// Transport failure: only the toast, then the final MSG.
			msgHandler.obtainMessage(EXCEPTION, respone.ErrMsg).sendToTarget();
		}

		// Sent on every path, so the progress dialog is dismissed and the buttons are set even
		// after an error.
		Message mymsg = new Message();
		mymsg.what = MSG;
		mymsg.obj = status;
		msgHandler.sendMessage(mymsg);
	}

	/**
	 * The view argument is not read, which is why the cancel and delete paths pass null.
	 */
	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		finish();
	}

	@Override
	protected void onDestroy() {// 重置Handler
		// Pending messages are dropped, so none is handled after the activity is destroyed.
		msgHandler.removeCallbacksAndMessages(null);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

}
