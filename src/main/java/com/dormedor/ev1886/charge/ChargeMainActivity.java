/*
 * Charging home screen whose button handlers, each taking the clicked View, open the next screen.
 * The two capture handlers open the same scanning screen and differ only in the action extra, read
 * from properties under action_verify or action_pay. backBtn removes this activity from the
 * application's activity registry before finishing it.
 */
package com.dormedor.ev1886.charge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.utils.PropUtils;
import com.dormedor.ev1886.zbar.CaptureActivity;

public class ChargeMainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_main);
	}
	
	public void backBtn(View v) {
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}
	
	public void captureVerify(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", PropUtils.getProperty("action_verify"));
		intent.setClass(this, CaptureActivity.class);
        startActivity(intent);
	}
	
	public void capturePay(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", PropUtils.getProperty("action_pay"));
		intent.setClass(this, CaptureActivity.class);
        startActivity(intent);
	}
	
	public void chargeFlow(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ChargeFlowActivity.class);
        startActivity(intent);
	}
	
	public void chargeMonitor(View v) {
		Intent intent = new Intent();
		intent.setClass(this, ChargeMonitorActivity.class);
        startActivity(intent);
	}
	
	/**
	 * Unlike the other handlers, this one builds and starts the intent on a new background thread
	 * instead of the calling thread.
	 */
	public void chargeList(View v) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				intent.setClass(ChargeMainActivity.this, ChargeListActivity.class);
		        startActivity(intent);
			}
		}).start();
	}
}
