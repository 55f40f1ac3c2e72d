package com.dormedor.ev1886.user;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定邮箱（注册后、重置密码后或个人资料中打开）
 */
public class BindEmailActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_bind_email);

		email = (EditText) findViewById(R.id.txt_bind_email);
	}

	/**
	 * 保存邮箱
	 * 
	 * @param view
	 */
	public void saveEmail(View view) {
		final String value = email.getText().toString().trim();
		if (!value.matches("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$")) {
			Toast.makeText(this, "邮箱格式不正确，请检查后重试！", Toast.LENGTH_SHORT).show();
			return;
		}

		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		dialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				String urlStr = AppHelper.HTTPRUL + "a/app/user/modiitem";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("email", value));
				WebHelperResponse respone = WebHepler.postSSLData(urlStr, params);
				if (respone.IsOk) {
					try {
						JSONObject jsonObject = new JSONObject(respone.ResponseText);
						if ("true".equals(jsonObject.getString("success"))) {
							mHandler.obtainMessage(MSG_SUCCESS, "邮箱绑定成功！").sendToTarget();
						} else {
							mHandler.obtainMessage(MSG_ERROR, jsonObject.getString("message"))
									.sendToTarget();
						}
					} catch (JSONException e) {
						Log.e("evcg", "" + e.getMessage());
						mHandler.obtainMessage(MSG_ERROR, "解析返回结果出现异常！").sendToTarget();
					}
				} else {
					Log.e("evcg", respone.ErrMsg);
					mHandler.obtainMessage(MSG_ERROR, respone.ErrMsg).sendToTarget();
				}
			}
		}).start();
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

	private EditText email;
	private CustomProgressDialog dialog;

	private final int MSG_SUCCESS = 0;
	private final int MSG_ERROR = 1;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (dialog != null) {
				dialog.dismiss();
			}
			if (msg.obj != null) {
				Toast.makeText(BindEmailActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
			}
			if (msg.what == MSG_SUCCESS) {
				backBtn(null);
			}
		}
	};
}
