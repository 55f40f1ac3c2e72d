/*
 * Looks up a charging stake from a scanned code and lets the user start charging on it. onCreate
 * trims the scanned code and posts it from a background thread. It stores the reply in the shared
 * field data and signals the main-thread Handler, which fills the views and saves the stake
 * address. chargeClick posts the trimmed id with that address. Success opens ChargeStartActivity
 * and closes this screen, while start failures only show a toast.
 */
package com.dormedor.ev1886.charge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.utils.StringUtils;
import com.dormedor.ev1886.zxing.activity.ResultActivity;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class StakeDetailActivity extends BaseActivity{
	/**
	 * Message codes passed from the worker threads to mHandler. STAKE_DATA carries no object and
	 * reads the field data. STAKE_STARTUP carries the reply's JSONObject, and the two error codes
	 * carry text.
	 */
	private static final int STAKE_DATA = 0;
	private static final int STAKE_STARTUP = 1;
	private static final int STAKE_ERROR = 2;
	private static final int MSG_ERROR = 3;

	/**
	 * Holds only the most recent progress dialog. Every handler case dismisses it, so a worker
	 * thread must always send some message or the dialog stays up.
	 */
	private CustomProgressDialog dialog = null;
	private ImageView stakeImg = null;
	private TextView stakeName = null;
	/**
	 * Starts as the raw "result" extra. The lookup thread replaces it with the trimmed id that
	 * chargeClick later posts.
	 */
	private String stakeno;
	/**
	 * Set only when STAKE_DATA is handled, from "stakeaddr". It stays null if chargeClick runs
	 * before the details have arrived.
	 */
	private String addr;
	/**
	 * Written on the lookup thread before STAKE_DATA is sent and read on the main thread. The send
	 * happens after the write, so the handler sees the new value.
	 */
	private JSONObject data;
	/**
	 * Created during construction on the main thread, so every case runs there and may touch
	 * views.
	 */
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case STAKE_DATA:	//显示电桩信息
					if(dialog!=null)dialog.dismiss();
					try {
						// A failed lookup never sends STAKE_DATA, so this case only runs after
						// data was assigned.
						if(data!=null){
							stakeName.setText(StringUtils.getString(data, "name"));
							// A non-empty "img" is a path appended to AppHelper.HTTPRUL and
							// resized to 150x100. Load errors and an empty path both fall back to
							// the stake icon.
							if(!StringUtils.isEmpty(StringUtils.getString(data, "img"))) {
								Picasso.with(StakeDetailActivity.this)
										.load(AppHelper.HTTPRUL + StringUtils.getString(data, "img"))
										.resize(150, 100)
										.error(R.mipmap.icon_em_stake)
										.into(stakeImg);
							}else{
								stakeImg.setImageResource(R.mipmap.icon_em_stake);
							}
							addr = StringUtils.getString(data, "stakeaddr");
							TextView station_name = (TextView) findViewById(R.id.txt_station_name);
							station_name.setText("站点名称："+StringUtils.getString(data,"sname"));
							TextView station_addr = (TextView) findViewById(R.id.txt_station_addr);
							station_addr.setText("站点地址："+StringUtils.getString(data, "saddr"));
							TextView stake_code = (TextView) findViewById(R.id.txt_stake_code);
							stake_code.setText(StringUtils.getString(data, "stakeno"));
							TextView stake_name = (TextView) findViewById(R.id.txt_stake_name);
							stake_name.setText(StringUtils.getString(data,"name"));
							TextView stake_addr = (TextView) findViewById(R.id.txt_stake_addr);
							stake_addr.setText(StringUtils.getString(data, "stakeaddr"));
							TextView opentime = (TextView) findViewById(R.id.txt_stake_opentime);
							opentime.setText(StringUtils.getString(data, "otime"));
							TextView model = (TextView) findViewById(R.id.txt_stake_model);
							model.setText(StringUtils.getString(data, "model"));
							TextView ftype = (TextView) findViewById(R.id.txt_stake_facetype);
							ftype.setText(StringUtils.getString(data, "ftype"));
							TextView mobile = (TextView) findViewById(R.id.txt_stake_mobile);
							mobile.setText(StringUtils.getString(data, "mobile"));
							TextView stake_free = (TextView) findViewById(R.id.txt_stake_free);
							// "99" shows idle in green and "0" shows busy in red. Any other value,
							// including an empty one, shows unknown in gray.
							String isfree = StringUtils.getString(data,"isfree");
							if("99".equals(isfree)){
								stake_free.setText("空闲");
								stake_free.setTextColor(getResources().getColor(R.color.green));
							} else if("0".equals(isfree)){
								stake_free.setText("繁忙");
								stake_free.setTextColor(Color.RED);
							} else{
								stake_free.setText("未知");
								stake_free.setTextColor(Color.GRAY);
							}
							TextView stake_type = (TextView) findViewById(R.id.txt_stake_type);
							// "1" means quick charge and "2" means slow charge, each with its own
							// badge. Other values clear the text, and background resource 0
							// removes the badge.
							String type = StringUtils.getString(data,"type");
							if("1".equals(type)){
								stake_type.setText("快充");
								stake_type.setBackgroundResource(R.drawable.charge_type_quick);
							} else if("2".equals(type)){
								stake_type.setText("慢充");
								stake_type.setBackgroundResource(R.drawable.charge_type_slow);
							} else{
								stake_type.setText("");
								stake_type.setBackgroundResource(0);
							}
							TextView stake_goodview = (TextView) findViewById(R.id.txt_stake_goodview);
							String praise = StringUtils.getString(data,"praise");
							// A missing count is shown as zero, so the label never reads as only
							// the suffix.
							if(StringUtils.isEmpty(praise)){
								stake_goodview.setText("0好评");
							}else {
								stake_goodview.setText(praise + "好评");
							}
						}
					}catch (Exception e){
						e.printStackTrace();
						Log.e("evcg",e.getMessage());
					}
					break;
				// Copies five string fields into a Bundle under the extra "data". If any field is
				// missing, getString throws and no activity starts. backBtn still closes this
				// screen in both cases.
				case STAKE_STARTUP:
					if(dialog!=null)dialog.dismiss();
					try{
						if(msg.obj!=null){
							JSONObject dataObj = (JSONObject) msg.obj ;
							Intent intent=new Intent();
							Bundle bundle=new Bundle();
							bundle.putString("tradeno", dataObj.getString("tradeno"));
							bundle.putString("stakeno", dataObj.getString("stakeno"));
							bundle.putString("addr", dataObj.getString("addr"));
							bundle.putString("time", dataObj.getString("time"));
							bundle.putString("usr", dataObj.getString("usr"));
							intent.putExtra("data",bundle);
							intent.setClass(StakeDetailActivity.this,ChargeStartActivity.class);
							startActivity(intent);
						}
					}catch(Exception e){
						e.printStackTrace();
						Log.e("evcg",e.getMessage());
					}
					backBtn(null);
					break;
				// Any lookup failure with text is shown as a plain scan result and closes this
				// screen. A null object leaves the screen open.
				case STAKE_ERROR:
					if(dialog!=null)dialog.dismiss();
					if(msg.obj!=null){
						Intent intent=new Intent();
						intent.putExtra("str",msg.obj.toString());
						intent.putExtra("title", "二维码扫描结果：");
						intent.setClass(StakeDetailActivity.this, ResultActivity.class);
						startActivity(intent);
						backBtn(null);
					}
					break;
				// Start failures keep the screen open, so the user can tap the charge button
				// again.
				case MSG_ERROR:
					if(dialog!=null)dialog.dismiss();
					if(msg.obj!=null)
						Toast.makeText(StakeDetailActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_stake_detail);
		// The scan result arrives untrimmed and is shortened only inside the worker thread.
		stakeno = getIntent().getStringExtra("result");
		stakeName = (TextView) findViewById(R.id.fl_stake_name);
		stakeImg = (ImageView) findViewById(R.id.fl_stake_url);
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		// Shown before the thread starts, so the message that ends the lookup can dismiss it.
		dialog.show();
		new Thread(new Runnable(){

			@Override
			public void run() {
				String url = AppHelper.HTTPRUL + "a/app/trade/stake";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The scanned code must have at least 18 characters. Only the 16 characters at
				// indexes 1 through 16 are kept: the first character and everything from index 17
				// on are dropped. stakeno is overwritten, so chargeClick later sends this trimmed
				// id. Shorter input is shown as the scan result; null only dismisses the dialog.
				if(stakeno != null && stakeno.length()>=18){
					stakeno = stakeno.substring(1, 17);
				}else{
					mHandler.obtainMessage(STAKE_ERROR, stakeno).sendToTarget();
					return;
				}
				params.add(new BasicNameValuePair("sid", stakeno));
				// A blocking network call, which is why it runs off the main thread. A transport
				// failure skips JSON parsing and reports ErrMsg.
				WebHelperResponse respone = WebHepler.postData(url, params);
				if (respone.IsOk) {
					String msg = respone.ResponseText;
					try{
						JSONObject jsonObject = new JSONObject(msg);
						// The flag is read as a string and compared to "true". A missing key
						// throws JSONException, which is reported as STAKE_ERROR with the
						// exception text.
						String success = jsonObject.getString("success");
						if ("true".equals(success)) {
							// 获取数据
							data = jsonObject.getJSONObject("data");
							mHandler.sendEmptyMessage(STAKE_DATA);
						}else{
							//显示错误信息
							mHandler.obtainMessage(STAKE_ERROR, jsonObject.getString("message")).sendToTarget();
						}
					}catch(JSONException e){
						Log.e("evcg",e.getMessage());
						mHandler.obtainMessage(STAKE_ERROR, e.getMessage()).sendToTarget();
					}
				} else {
					//显示错误信息
					Log.e("evcg",respone.ErrMsg);
					mHandler.obtainMessage(STAKE_ERROR, respone.ErrMsg).sendToTarget();
				}
			}

		}).start();
	}

	/**
	 * 点击启充按钮
	 * @param view
     */
	public void chargeClick(View view){
		// Each tap starts a new request. A dialog still shown by an earlier tap is dismissed
		// first, since the field then refers only to the newest dialog.
		if(dialog!=null)dialog.dismiss();
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("正在启动充电……");
		dialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Starts charging with the trimmed id and the address saved by the STAKE_DATA
				// case.
				String url = AppHelper.HTTPRUL + "a/app/trade/startchg";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("stakeno",stakeno));
				params.add(new BasicNameValuePair("chargeAddress",addr));
				WebHelperResponse respone = WebHepler.postData(url, params);
				if (respone.IsOk) {
					String msg = respone.ResponseText;
					try{
						JSONObject jsonObject = new JSONObject(msg);
						String success = jsonObject.getString("success");
						if ("true".equals(success)) {
							// 获取数据
							JSONObject dataObj = jsonObject.getJSONObject("data");
							mHandler.obtainMessage(STAKE_STARTUP,dataObj).sendToTarget();
						}else{
							//显示错误信息
							mHandler.obtainMessage(MSG_ERROR,jsonObject.getString("message")).sendToTarget();
						}
					}catch(JSONException e){
						e.printStackTrace();
						// Any malformed reply, including a missing "data" object, shows a fixed
						// retry prompt instead of the parser message.
						mHandler.obtainMessage(MSG_ERROR,"启动充电操作出现异常，请检查后重试！").sendToTarget();
					}
				} else {
					//显示错误信息
					mHandler.obtainMessage(MSG_ERROR,respone.ErrMsg).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Removes this activity from the application's activity list before finishing it. The handler
	 * calls it with a null view, which the method never reads.
	 */
	public void backBtn(View view){
		MainApplication.getInstance().removeActivity(this);
		this.finish();
	}

}
