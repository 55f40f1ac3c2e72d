/*
 * Shows a scan result screen: the title extra, when present, replaces the message type label, and
 * the str extra fills the result text.
 */
package com.dormedor.ev1886.zxing.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.BaseActivity;
import com.ta.utdid2.android.utils.StringUtils;

/**
 * 扫码结果显示 <h4>String title 消息标题</h4>
 * 
 */
public class ResultActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qr_scan_result);
		
		String title = getIntent().getStringExtra("title");
		// A null or empty title or str leaves that view as the layout defines it.
		if (!StringUtils.isEmpty(title)) {
			TextView msg_type = (TextView) findViewById(R.id.result_msg_type);
			msg_type.setText(title);
		}

		TextView mResultText = (TextView) findViewById(R.id.result_text);
		
		String str = getIntent().getStringExtra("str");
		if (!StringUtils.isEmpty(str)) {
			mResultText.setText(str);
		}
	}
	
	/**
	 * Unregisters from the application's activity list, then finishes.
	 */
	public void backBtn(View view){
		MainApplication.getInstance().removeActivity(ResultActivity.this);
		this.finish();
	}
}
