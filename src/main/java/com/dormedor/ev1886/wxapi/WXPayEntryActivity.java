/*
 * Receives the payment callback from the WeChat SDK and sends the user on. onCreate and
 * onNewIntent pass each delivered intent to the SDK, which calls onResp. For type "chg", a success
 * opens the success screen with the static order fields, then finishes the pending charge screens
 * and this activity. Other error codes either just close this activity or open the failure screen.
 */
package com.dormedor.ev1886.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.charge.ChargeDetailActivity;
import com.dormedor.ev1886.charge.ChargeEndActivity;
import com.dormedor.ev1886.charge.ChargePayActivity;
import com.dormedor.ev1886.charge.PayResultFailActivity;
import com.dormedor.ev1886.charge.PayResultSuccActivity;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.utils.PropUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * 微信支付结果回调
 * 
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	/**
	 * Only "chg" leads to a result screen; with any other value, a success or an error other than
	 * -2 leaves this activity open.
	 */
	public static String type="chg";

	/**
	 * Static order data read when a success arrives and passed on as extras; fee is sent under the
	 * key amt.
	 */
	public static String tradeno ="";
	public static String fee ="";
	public static String verify ="";
	public static String stakeno ="";
    private IWXAPI api;
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.wx_pay_result);
		api = WXAPIFactory.createWXAPI(this, PropUtils.getProperty("app_id"));
        api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent in step with the newest intent before the SDK reads it.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		
		// 5: 微信支付结果
		if (resp.getType() == 5) {
			if(resp.errCode == 0){//支付成功
				if("chg".equals(type)){
					Intent intent = new Intent();
					intent.putExtra("verify", verify);
					intent.putExtra("tradeno", tradeno);
					intent.putExtra("amt", fee);
					intent.putExtra("stakeno", stakeno);

					intent.setClass(this, PayResultSuccActivity.class);
					startActivity(intent);
					
					// Every ChargeEndActivity, ChargeDetailActivity and ChargePayActivity in the
					// application's list is gathered first and finished in a second pass, so no
					// removal happens during the scan of mList.
					List<Activity> list = MainApplication.getInstance().mList;
					List<Activity> tmp=new ArrayList<Activity>();
					for(int i=0;i<list.size();i++){
						if(list.get(i) instanceof ChargeEndActivity || list.get(i) instanceof ChargeDetailActivity || list.get(i) instanceof ChargePayActivity){
							tmp.add(list.get(i));
						}
					}
					for(int i=0;i<tmp.size();i++){
						Activity activity = tmp.get(i);
						MainApplication.getInstance().removeActivity(activity);
						activity.finish();
					}
					closeBtn(null);
				}
			}else if(resp.errCode == -2){
				closeBtn(null);
			}else{//支付失败
				if("chg".equals(type)){
					Intent intent = new Intent();
					intent.putExtra("msg", "订单支付失败");
					intent.setClass(this, PayResultFailActivity.class);
					startActivity(intent);
					closeBtn(null);
				}
			}
		}
	}
	
	/**
	 * Back closes through closeBtn and returns true, so the default back handling is skipped.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeBtn(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * The view is not read, which lets the code above pass null.
	 */
	public void closeBtn(View view){
		MainApplication.getInstance().removeActivity(WXPayEntryActivity.this);
		WXPayEntryActivity.this.finish();
	}
}
