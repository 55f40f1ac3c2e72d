/*
 * Changes the signed-in user's password. A button click runs validateForm on the main thread,
 * which needs the old password, a new password and a matching confirmation, and shows a centered
 * toast for the first check that fails. If all pass, modifyPassword runs on a worker thread, posts
 * pwd and oldpwd to a/app/modifyPwd, stores the new password under UserPw in "configPreference" on
 * success, and finishes. Every outcome reaches the user as a MSG_TAG toast through mHandler.
 */
package com.dormedor.ev1886.user;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 修改密码
 * 
 */
public class ModiPwdActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_modi_pwd);

		user_oldpwd = (EditText) findViewById(R.id.user_oldpwd);
		user_newpwd = (EditText) findViewById(R.id.user_newpwd);
		user_confirm = (EditText) findViewById(R.id.user_confirm);

		Button myBtn_Submit = (Button) findViewById(R.id.btn_modi_pwd);
		myBtn_Submit.setOnClickListener(new SubmitBtnClickListiner());
	}

	private class SubmitBtnClickListiner implements OnClickListener {
		@Override
		public void onClick(View v) {
			// 表单校验在主线程执行（需显示Toast）
			if (!validateForm()) {
				return;
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					modifyPassword();
				}
			}).start();
		}
	}

	/**
	 * 修改密码
	 * 
	 */
	private void modifyPassword() {
		// The single catch covers both network-result parsing and JSON key lookups, so any failure
		// is turned into a toast.
		try {
			String urlStr = AppHelper.HTTPRUL + "a/app/modifyPwd";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("pwd", user_newpwd.getText()
					.toString()));
			params.add(new BasicNameValuePair("oldpwd", user_oldpwd
					.getText().toString()));

			WebHelperResponse respone = WebHepler.postSSLData(urlStr, params);
			if (respone.IsOk) {
				String msg = respone.ResponseText;
				JSONObject jsonObject = new JSONObject(msg);
				String success = jsonObject.getString("success");
				// Only the text "true" counts as success; any other value shows the server's
				// "message".
				if ("true".equals(success)) {
					SharedPreferences preference = this
							.getSharedPreferences("configPreference",
									Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preference.edit();
					// The new password is written without trimming, which is exactly the value
					// that was sent.
					editor.putString("UserPw", user_newpwd.getText()
							.toString());
					editor.commit();
					
					mHandler.obtainMessage(MSG_TAG, "密码修改成功!")
							.sendToTarget();
					// Finishing from the worker thread happens after the success toast is queued,
					// so the message is still delivered.
					backBtn(null);
				} else {
					mHandler.obtainMessage(MSG_TAG,
							jsonObject.getString("message")).sendToTarget();
				}
			} else {
				mHandler.obtainMessage(MSG_TAG, respone.ErrMsg)
						.sendToTarget();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// getMessage may be null, and the handler then skips the toast.
			mHandler.obtainMessage(MSG_TAG, e.getMessage()).sendToTarget();
		}
	}

	/**
	 * Returns true only when all three checks pass. Example: old "a", new "b", confirm "c" gives
	 * the mismatch toast and false.
	 */
	private boolean validateForm() {
		String oldpwd = user_oldpwd.getText().toString();
		if (null == oldpwd || "".equals(oldpwd)) {
			Toast toast = Toast.makeText(ModiPwdActivity.this, "请填写旧密码",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			String newpwd = user_newpwd.getText().toString();
			if (null == newpwd || "".equals(newpwd)) {
				Toast toast = Toast.makeText(ModiPwdActivity.this, "请填写新密码",
						Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			} else {
				String confirm = user_confirm.getText().toString();
				if (!newpwd.equals(confirm)) {
					Toast toast = Toast.makeText(ModiPwdActivity.this,
							"两次密码不一致", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 此处为回退事件监听
	 * 
	 * @param view
	 */
	public void backBtn(View view) {
		MainApplication.getInstance().removeActivity(this);
		finish();
	}

	private EditText user_oldpwd;// 原密码
	private EditText user_newpwd;// 新密码
	private EditText user_confirm;// 确认密码

	/**
	 * The only message code mHandler handles; obj carries the text to show.
	 */
	private final int MSG_TAG = 0;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TAG:
				if (msg.obj != null) {
					Toast.makeText(ModiPwdActivity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}

	};
}
