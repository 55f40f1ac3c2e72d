/*
 * Shows the fixed charge_help layout; backBtn calls MainApplication's removeActivity for this
 * activity and then finishes it.
 */
package com.dormedor.ev1886.charge;

import android.os.Bundle;
import android.view.View;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.BaseActivity;

public class ChargeHelpActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_help);
	}
	
	/**
	   * 返回
	   */
	public void backBtn(View view){
		MainApplication.getInstance().removeActivity(this);
		finish();
	}

}
