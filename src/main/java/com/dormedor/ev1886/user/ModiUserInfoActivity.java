/*
 * Edits one user profile field. The caller passes a Bundle under "data" with fname (the request
 * parameter name), fval (the current value) and ftitle (the label shown in the title and beside
 * the field). saveInfo posts the single pair fname to the edited text to a/app/user/modiitem on a
 * worker thread. mHandler then either returns RESULT_OK with the new value under "fval" and
 * finishes, or shows the error as a toast.
 */
package com.dormedor.ev1886.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.ta.utdid2.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ModiUserInfoActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_modi_item);

		// 获取调用参数
		Bundle bundle = getIntent().getBundleExtra("data");
		fname = bundle.getString("fname");
		fval = bundle.getString("fval");
		String ftitle = bundle.getString("ftitle");

		TextView title = (TextView) findViewById(R.id.txt_modi_title);
		title.setText("修改" + ftitle);

		TextView label = (TextView) findViewById(R.id.txt_modi_label);
		label.setText(ftitle);

		content = (TextView) findViewById(R.id.txt_modi_content);
		content.setText(fval);
	}

	/**
	 * 修改信息
	 * 
	 * @param view
	 */
	public void saveInfo(View view) {
		// Empty content is refused locally with a toast and no request is sent.
		if (StringUtils.isEmpty(content.getText().toString())) {
			Toast.makeText(ModiUserInfoActivity.this, "不允许为空，请检查后重试！",
					Toast.LENGTH_SHORT).show();
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String urlStr = AppHelper.HTTPRUL + "a/app/user/modiitem";
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// The parameter name comes from the caller's fname, so one screen can serve
					// any field.
					params.add(new BasicNameValuePair(fname, content.getText()
							.toString()));
					WebHelperResponse respone = WebHepler.postSSLData(urlStr,
							params);
					if (respone.IsOk) {
						String msg = respone.ResponseText;
						try {
							JSONObject jsonObject = new JSONObject(msg);
							String success = jsonObject.getString("success");
							// Only the text "true" counts as success; otherwise the server's
							// "message" is both logged and shown.
							if ("true".equals(success)) {
								mHandler.obtainMessage(MSG_SUCCESS, "修改成功！")
										.sendToTarget();
							} else {
								Log.e("evcg", jsonObject.getString("message"));
								mHandler.obtainMessage(MSG_ERROR,
										jsonObject.getString("message"))
										.sendToTarget();
							}
						} catch (JSONException e) {
							Log.e("evcg", e.getMessage());
							mHandler.obtainMessage(MSG_ERROR, e.getMessage())
									.sendToTarget();
						}
					} else {
						Log.e("evcg", respone.ErrMsg);
						mHandler.obtainMessage(MSG_ERROR, respone.ErrMsg)
								.sendToTarget();
					}
				}
			}).start();
		}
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

	private String fname;
	private String fval;
	private TextView content;

	/**
	 * MSG_SUCCESS ends the screen with a result, while MSG_ERROR only shows a toast and keeps the
	 * screen open for another try.
	 */
	private final int MSG_SUCCESS = 0;
	private final int MSG_ERROR = 1;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SUCCESS:
				if (msg.obj != null) {
					Toast.makeText(ModiUserInfoActivity.this,
							msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				// The returned "fval" is read from the field when the message is handled, not
				// copied from the request.
				Intent intent = new Intent();
				intent.putExtra("fval", content.getText().toString());
				setResult(Activity.RESULT_OK, intent);
				backBtn(null);
				break;
			case MSG_ERROR:
				if (msg.obj != null) {
					Toast.makeText(ModiUserInfoActivity.this,
							msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}

	};
}
