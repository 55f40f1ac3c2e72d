/*
 * Picks the screen for a scanned code by comparing the launching intent's action extra with the
 * action_verify and action_pay settings, passing the text on as that screen's extra.
 */
package com.dormedor.ev1886.zbar;

import android.content.Intent;

import com.dormedor.ev1886.charge.StakeChgDetailActivity;
import com.dormedor.ev1886.charge.StakeDetailActivity;
import com.dormedor.ev1886.utils.PropUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充电中心的扫码：same scanner, the result goes where the "action" extra says. The scanner stays
 * open behind the result (the zero-amount payment closes it).
 */
public class CaptureActivity extends com.dormedor.ev1886.zxing.activity.CaptureActivity {

	@Override
	protected void handleDecode(String text) {
		String action = getIntent().getStringExtra("action");
		Intent intent = new Intent();
		if (action != null && action.equals(PropUtils.getProperty("action_verify"))) {// 扫码校验
			intent.setClass(this, StakeDetailActivity.class);
			intent.putExtra("result", text);
		} else if (action != null && action.equals(PropUtils.getProperty("action_pay"))) {// 扫码支付
			try {
				// Parsed only as a test; the raw text is what gets passed on. Non-JSON text goes
				// to ResultActivity, as does any unknown or missing action.
				new JSONObject(text);
				intent.setClass(this, StakeChgDetailActivity.class);
				intent.putExtra("data", text);
			} catch (JSONException e) {
				intent.setClass(this, ResultActivity.class);
				intent.putExtra("str", text);
			}
		} else {
			intent.setClass(this, ResultActivity.class);
			intent.putExtra("str", text);
		}
		// The camera is already released; coming back here runs onResume, which reopens it and
		// resumes scanning.
		startActivity(intent);
	}
}
