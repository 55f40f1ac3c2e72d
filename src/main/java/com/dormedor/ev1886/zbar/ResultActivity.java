/*
 * Shows the text passed in the str extra of the launching intent, and closes when backBtn is
 * called.
 */
package com.dormedor.ev1886.zbar;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.BaseActivity;
import com.ta.utdid2.android.utils.StringUtils;

/**
 * 扫码结果显示 <h4>String str 结果内容</h4>
 * 
 */
public class ResultActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_zbar_result);
	
		String str = getIntent().getStringExtra("str");

		TextView mResultText = (TextView) findViewById(R.id.result_text);
		// A null or empty extra leaves the text view with whatever the layout sets.
		if (!StringUtils.isEmpty(str)) {
			mResultText.setText(str);
		}
	}
	
	/**
	 * Removes this screen from the application's activity list before finishing.
	 */
	public void backBtn(View view){
		MainApplication.getInstance().removeActivity(ResultActivity.this);
		this.finish();
	}
}
