/*
 * Runs the login screen. It restores the saved account, password and checkbox states from the
 * "configPreference" preferences, then checks the form and posts the credentials to app/login on a
 * worker thread. On success it copies the returned id and loginName and the typed password into
 * AppHelper's static fields, writes the account and flags back to preferences, queues a push-alias
 * binding and a toast through mHandler, and finishes. The two checkbox listeners keep isSavePw and
 * isAuto as "1"/"0" strings, and the submit path saves them. Worker threads reach the UI only
 * through mHandler's BINDALIAS and MSGWARN messages.
 */
package com.dormedor.ev1886.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登陆
 * 
 */
public class LoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 强制竖屏
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Registers with the application's activity list; backBtn removes the entry again before
		// finishing.
		MainApplication.getInstance().addActivity(this);
		setContentView(R.layout.user_login);

		myEdit_UserId = (EditText) findViewById(R.id.etx_User_UserNo);
		myEdit_UserPw = (EditText) findViewById(R.id.etx_User_UserPw);

		myCkb_SavePw = (CheckBox) findViewById(R.id.ckb_Login_SavePw);
		myCkb_SavePw.setOnCheckedChangeListener(new CheckBoxListener());

		myCkb_Auto = (CheckBox) findViewById(R.id.ckb_Login_Auto);
		myCkb_Auto.setOnCheckedChangeListener(new LoginAutoListener());

		myBtn_Submit = (Button) findViewById(R.id.btn_User_Submit);
		myBtn_Submit.setOnClickListener(new SubmitBtnClickListiner());

		// 用户注册
		TextView user_reg = (TextView) findViewById(R.id.txt_user_reg);
		user_reg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});

		// 重置密码
		TextView user_getpw = (TextView) findViewById(R.id.txt_user_getpw);
		user_getpw.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, ResetPwActivity.class);
				startActivity(intent);
			}
		});

		// A key that is missing reads as "", so it counts as not saved and not auto.
		preference = this.getSharedPreferences("configPreference",
				Context.MODE_PRIVATE);

		if (preference != null) {
			myEdit_UserId.setText(preference.getString("UserNo", ""));

			if (preference.getString("isSavePw", "").equals("1")) {
				myEdit_UserPw.setText(preference.getString("UserPw", ""));
				// setChecked calls CheckBoxListener only when the state really changes. A stored
				// "1" therefore sets isSavePw to "1", while a stored "0" leaves the box unchecked
				// and the field at its default "0".
				myCkb_SavePw.setChecked(true);
			} else {
				myEdit_UserPw.setText("");
				myCkb_SavePw.setChecked(false);
			}

			if (preference.getString("isAuto", "").equals("1")) {
				// As with the password box, this is how isAuto picks up the stored "1".
				myCkb_Auto.setChecked(true);
			} else {
				myCkb_Auto.setChecked(false);
			}
		} else {
			// With no preferences object, password saving starts on through the listener and auto
			// login stays off.
			myCkb_SavePw.setChecked(true);
			myCkb_Auto.setChecked(false);
		}
	}

	/**
	 * Mirrors the box into isSavePw in the same "1"/"0" text form that is stored and compared in
	 * preferences.
	 */
	class CheckBoxListener implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				isSavePw = "1";
			} else {
				isSavePw = "0";
			}
		}
	}

	/**
	 * Same scheme for isAuto; the value is only persisted after a successful login.
	 */
	class LoginAutoListener implements OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			if (isChecked) {
				isAuto = "1";
			} else {
				isAuto = "0";
			}
		}
	}

	/**
	 * 登陆信息提交
	 * 
	 */
	private class SubmitBtnClickListiner implements OnClickListener {
		@Override
		public void onClick(View v) {
			String userId = myEdit_UserId.getText().toString();
			String userPw = myEdit_UserPw.getText().toString();

			// Either empty field stops the submit with a toast, and no request is sent.
			if (userId.equals("")) {
				Toast.makeText(LoginActivity.this, "请输入登录账户信息！",
						Toast.LENGTH_SHORT).show();
			} else if (userPw.equals("")) {
				Toast.makeText(LoginActivity.this, "请输入登录密码信息！",
						Toast.LENGTH_SHORT).show();
			} else {
				// The progress dialog is shown on the UI thread before the request thread starts,
				// and every outcome branch below dismisses it.
				dialog = CustomProgressDialog
						.createDialog(LoginActivity.this);
				dialog.setMessage("请稍后……");
				dialog.show();

				new Thread(new Runnable() {
					@Override
					public void run() {

						String urlStr = AppHelper.HTTPRUL + "app/login";
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						// The request values are read from the EditText fields again rather than
						// from the userId and userPw locals checked above.
						params.add(new BasicNameValuePair("username",
								myEdit_UserId.getText().toString()));
						params.add(new BasicNameValuePair("password",
								myEdit_UserPw.getText().toString()));

						WebHelperResponse respone = WebHepler.postSSLData(
								urlStr, params);
						// If IsOk is false, the transport error text in ErrMsg is what the user
						// sees.
						if (respone.IsOk) {
							String msg = respone.ResponseText;
							try {
								JSONObject jsonObject = new JSONObject(msg);
								String success = jsonObject
										.getString("success");
								// success is compared as text, so any value other than "true"
								// takes the failure branch and shows the server's "message".
								if ("true".equals(success)) {									
									JSONObject data = jsonObject
											.getJSONObject("data");
									AppHelper.UserId = data.getString("id");
									AppHelper.UserPwd = myEdit_UserPw.getText()
											.toString();
									AppHelper.UserName = data
											.getString("loginName");
									dialog.dismiss();

									SharedPreferences.Editor editor = preference
											.edit();
									// The account is trimmed before saving, so the next onCreate
									// shows it without surrounding spaces.
									editor.putString("UserNo", myEdit_UserId
											.getText().toString().trim());
									// 未勾选记住密码和自动登录时不保存密码
									editor.putString("UserPw", "1".equals(isSavePw)
											|| "1".equals(isAuto) ? myEdit_UserPw
											.getText().toString().trim() : "");
									// Example: with save unchecked and auto checked, isSavePw "0"
									// and isAuto "1" are stored and the password is still kept,
									// because either flag set to "1" keeps it.
									editor.putString("isSavePw", isSavePw);
									editor.putString("isAuto", isAuto);
									// isLogout is reset to "0" on every successful login.
									editor.putString("isLogout", "0");
									editor.commit();

									// BINDALIAS is queued before the toast, and both run on the
									// main thread in that order. AppHelper.UserId is already set
									// by then, so the alias check can pass.
									mHandler.sendEmptyMessage(BINDALIAS);
									mHandler.obtainMessage(MSGWARN,
											"用户登录成功！").sendToTarget();
									// The result is set before finishing so that a caller started
									// for result sees RESULT_OK.
									setResult(Activity.RESULT_OK, new Intent());
									backBtn(null);
								} else {
									dialog.dismiss();
									// Failure paths clear UserId and UserName so that no identity
									// from an earlier login remains.
									AppHelper.UserId = "";
									AppHelper.UserName = "";
									mHandler.obtainMessage(MSGWARN,
											jsonObject.getString("message"))
											.sendToTarget();
								}
							} catch (JSONException e) {
								// Also reached when the "success", "data", "id" or "loginName"
								// keys are missing.
								Log.e("evcg", e.getMessage());
								dialog.dismiss();
								AppHelper.UserId = "";
								AppHelper.UserName = "";
								mHandler.obtainMessage(MSGWARN, "登录失败，请重新登录！")
										.sendToTarget();
							}
						} else {
							dialog.dismiss();
							AppHelper.UserId = "";
							AppHelper.UserName = "";
							mHandler.obtainMessage(MSGWARN, respone.ErrMsg)
									.sendToTarget();
						}
					}
				}).start();
			}
		}
	}

	/**
	 * 用户注册
	 * 
	 * @param view
	 */
	public void userReg(View view) {

	}
	
	/**
	 * 密码找回
	 * 
	 * @param view
	 */
	public void findPw(View view) {
		Intent intent = new Intent();
		intent.setClass(this, RegisterActivity.class);
		startActivity(intent);

		backBtn(null);
	}
	

	/**
	 * 回退事件监听
	 * 
	 * @param view
	 */
	public void backBtn(View view) {
		// Also called from the login worker thread after a successful login.
		MainApplication.getInstance().removeActivity(this);
		finish();
	}

	/**
	 * These start at "0" and change only through the checkbox listeners.
	 */
	private String isSavePw = "0";
	private String isAuto = "0";

	private EditText myEdit_UserId;
	private EditText myEdit_UserPw;
	private CheckBox myCkb_SavePw;
	private CheckBox myCkb_Auto;
	private Button myBtn_Submit;

	private CustomProgressDialog dialog;
	/**
	 * what codes for mHandler: BINDALIAS starts the alias request, MSGWARN shows obj as a toast.
	 */
	private static final int BINDALIAS = 0;
	private static final int MSGWARN = 1;
	private SharedPreferences preference;

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there and
	 * may touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BINDALIAS:
				//绑定别名
				if (!StringUtils.isEmpty(AppHelper.UserId)
						&& !StringUtils.isEmpty(AppHelper.ClientId)) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							String urlStr = AppHelper.HTTPRUL
									+ "f/app/push/alias";
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("uid", "getui_"
									+ AppHelper.UserId));
							params.add(new BasicNameValuePair("cid",
									AppHelper.ClientId));
							WebHelperResponse respone = WebHepler.postSSLData(
									urlStr, params);
							if (respone.IsOk) {
								String msg = respone.ResponseText;
								try {
									JSONObject jsonObject = new JSONObject(msg);
									String success = jsonObject
											.getString("success");
									if ("true".equals(success)) {
										Log.i("evcg", AppHelper.UserId + "--"
												+ AppHelper.ClientId + "绑定成功");
									} else {								
										Log.e("evcg", jsonObject
												.getString("message"));
									}
								} catch (JSONException e) {
									Log.e("evcg", e.getMessage());
								}
							} else {
								Log.e("evcg", respone.ErrMsg);								
							}
						}
					}).start();
				}
				break;
			case MSGWARN:
				// A null or empty text shows nothing, so a blank server message produces no toast.
				if (msg.obj != null && !StringUtils.isEmpty(msg.obj.toString())) {
					Toast.makeText(LoginActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT)
							.show();
				}
				break;
			default:
				break;
			}
		}
	};
}
