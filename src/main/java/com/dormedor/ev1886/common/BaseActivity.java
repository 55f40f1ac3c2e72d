/*
 * Base activity that hides the title bar, fixes portrait orientation and registers itself with
 * MainApplication on create, then unregisters on destroy or on the first back-key press.
 */
package com.dormedor.ev1886.common;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.dormedor.ev1886.MainApplication;

public class BaseActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content view is set, so subclasses should
		// call setContentView only after super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 固定竖屏
		
		MainApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		MainApplication.getInstance().removeActivity(this);
		finish();// 可以加也可以不加
		super.onDestroy();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			MainApplication.getInstance().removeActivity(this);
			finish();// 可以加也可以不加
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
