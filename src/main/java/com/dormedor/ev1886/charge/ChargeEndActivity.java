/*
 * Shows the settlement details of one charging trade, which arrive as JSON in the "data" intent
 * extra, and lets the user pay for it and rate it good or bad. onCreate binds the views and a
 * SimpleAdapter over chargeList, then analyStr parses the JSON into fields and into tempList and
 * posts DATA_FETCH so the rows appear. paySubmit and doReview send their form posts on worker
 * threads and report back through mHandler. PAY_SUCC opens the payment result screen and closes
 * this one, and DATA_ERROR shows the error message.
 */
package com.dormedor.ev1886.charge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 结算
 *
 */

public class ChargeEndActivity extends BaseActivity {

	/**
	 * paySubmit and doReview share this dialog, and each call replaces it with a new one; the
	 * handler dismisses whichever dialog is current.
	 */
	private CustomProgressDialog dialog = null;
	private ListView mListView;
	private SimpleAdapter chargeAdapter = null;
	/**
	 * This is the list object the adapter was built with, so its contents change but the reference
	 * never does; tempList holds the rows analyStr builds until DATA_FETCH copies them across.
	 */
	private ArrayList<HashMap<String, Object>> chargeList;
	private ArrayList<HashMap<String, Object>> tempList;
	
	private static final int DATA_FETCH = 0; 
	private static final int DATA_ERROR = 1;
	private static final int PAY_SUCC = 2;

	private Button btn_pay = null;
	private Button btn_close = null;
	
	private String stakeno;
	private String addr;
	/**
	 * Both the pay request and the review request send this to identify the trade; it stays null
	 * if parsing fails before it is read.
	 */
	private String tradeno;
	private String rcvAmt;
	/**
	 * Only doReview sets this, to "0" for good or "1" for bad, and only after the server accepts;
	 * while it is null, either button sends a request.
	 */
	private String review;
	private ImageView goodReview=null;
	private ImageView badReview=null;
	@SuppressLint("HandlerLeak")
	Handler mHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case DATA_FETCH:
				TextView stakeNo=(TextView)findViewById(R.id.txt_stake_no);
				stakeNo.setText(stakeno);
				
				TextView stakeAddr=(TextView)findViewById(R.id.txt_stake_addr);
				stakeAddr.setText(addr);
				
				// Clearing and refilling keeps the adapter's backing list the same object;
				// assigning a new list to chargeList would leave the adapter showing the old rows.
				chargeList.clear();
				chargeList.addAll(tempList);
				
				chargeAdapter.notifyDataSetChanged();
				break;
			case DATA_ERROR:
				if(dialog!=null){
					dialog.dismiss();
				}
				// a failed review puts the icons back on the stored review
				goodReview.setImageResource("0".equals(review) ? R.mipmap.icon_good_pressed : R.mipmap.icon_good_normal);
				badReview.setImageResource("1".equals(review) ? R.mipmap.icon_bad_pressed : R.mipmap.icon_bad_normal);
				// The toast is shown only when the sender attached a message object.
				if(msg.obj!=null){
					Toast.makeText(ChargeEndActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				}
				break;
			case PAY_SUCC:
				if(dialog!=null){
					dialog.dismiss();
				}
				Intent intent=new Intent();
				intent.setClass(ChargeEndActivity.this, PayResultSuccActivity.class);	
				intent.putExtra("amt", rcvAmt);
				intent.putExtra("tradeno", tradeno);
				intent.putExtra("verify", "");
				startActivity(intent);
				// Closing this screen after starting the result screen means that going back from
				// the result does not return to an already paid settlement.
				backBtn(null);
				break;
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_end);
		goodReview=(ImageView)findViewById(R.id.img_good_review);
		badReview=(ImageView)findViewById(R.id.img_bad_review);
		btn_pay=(Button)findViewById(R.id.btn_chg_pay);
		btn_close=(Button)findViewById(R.id.btn_close);
		
		chargeList=new ArrayList<HashMap<String,Object>>();
		mListView=(ListView)findViewById(R.id.lvw_charge_end);

		String [] from ={"info_field","info_value"};  
		
		chargeAdapter=new SimpleAdapter(this, chargeList, R.layout.lvw_charge_detail, from, new int[] { R.id.info_field, R.id.info_value });
		mListView.setAdapter(chargeAdapter);
		
		// When the extra is missing or empty, analyStr does nothing, so the list stays empty and
		// both buttons keep their layout visibility.
		String data=getIntent().getStringExtra("data");
		analyStr(data);
		
	}
	
	/**
	 * jo.getString throws if any of addr, stakeno, ispay, tradeno, starttime, endtime or rcvamt is
	 * missing; power is read through StringUtils.getString instead. Any exception skips DATA_FETCH
	 * and sends a parse error to the handler.
	 */
	private void analyStr(String data){
		if(!StringUtils.isEmpty(data)){
			try {
				tempList=new ArrayList<HashMap<String,Object>>();
				
				JSONObject jo=new JSONObject(data);
				addr=jo.getString("addr");
				stakeno=jo.getString("stakeno");
				
				String ispay=jo.getString("ispay");
				// For "99", which the list screen labels as paid, the pay button is hidden and the
				// close button is shown in its place.
				if("99".equals(ispay)){
					btn_pay.setVisibility(View.GONE);
					btn_close.setVisibility(View.VISIBLE);
				}
				
				HashMap<String, Object> map=new HashMap<String, Object>();
				map.put("info_field", "交易流水:");
				tradeno=jo.getString("tradeno");
				map.put("info_value", jo.getString("tradeno"));
				tempList.add(map);
				
				HashMap<String, Object> map1=new HashMap<String, Object>();
				map1.put("info_field", "开始时间:");
				map1.put("info_value", jo.getString("starttime"));
				tempList.add(map1);
				
				HashMap<String, Object> map2=new HashMap<String, Object>();
				map2.put("info_field", "结束时间:");
				map2.put("info_value", jo.getString("endtime"));
				tempList.add(map2);
				
				HashMap<String, Object> map3=new HashMap<String, Object>();
				map3.put("info_field", "充电电量:");
				String power= StringUtils.getString(jo, "power");
				// An empty power gives an empty value cell; a value such as "12.5" is passed
				// through formatDec and followed by "KWh".
				if(StringUtils.isEmpty(power)){
					map3.put("info_value", "");
				}else{
					map3.put("info_value", StringUtils.formatDec(power)+"KWh");
				}
				tempList.add(map3);
				
				// map3 now points to a fresh map, so the power row already added to tempList keeps
				// its own contents.
				map3=new HashMap<String, Object>();
				map3.put("info_field", "消费金额:");
				rcvAmt=jo.getString("rcvamt");
				
				if(StringUtils.isEmpty(rcvAmt)){
					map3.put("info_value", "");
				}else{
					// rcvAmt keeps the formatted amount because PAY_SUCC sends it to the result
					// screen; the display cell runs formatDec over it a second time.
					rcvAmt=StringUtils.formatDec(rcvAmt);
					map3.put("info_value", StringUtils.formatDec(rcvAmt)+"元");
				}
				tempList.add(map3);
				
				
				// analyStr runs on the UI thread from onCreate, so this message is handled after
				// onCreate returns.
				mHandler.sendEmptyMessage(DATA_FETCH);
				
			} catch (Exception e) {
				e.printStackTrace();
				// Fields read before the failure keep their values, but the partial rows are never
				// shown; the DATA_ERROR handling also resets both review icons to normal while
				// review is null.
				mHandler.obtainMessage(DATA_ERROR, "解析字符串出现异常!").sendToTarget();
			}
		}
	}
	
	/**
	   * 结算提交
	   */
	public void paySubmit(View view){
		// If the reply's success is "true", PAY_SUCC is sent. Otherwise the server's message is
		// sent, a JSON error sends a generic retry message, and a transport failure sends
		// respone.ErrMsg, all as DATA_ERROR.
		dialog=CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		dialog.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url= AppHelper.HTTPRUL+"a/app/trade/paychg";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("tradeno", tradeno));
				
				WebHelperResponse respone=WebHepler.postData(url, params);
				if(respone.IsOk){
					String msg=respone.ResponseText;
					try {
						JSONObject jsonObject=new JSONObject(msg);
						// getString throws when "success" is absent, and that reaches the
						// JSONException branch as the generic message.
						String success=jsonObject.getString("success");
						if("true".equals(success)){
							mHandler.sendEmptyMessage(PAY_SUCC);
						}else{
							mHandler.obtainMessage(DATA_ERROR, jsonObject.getString("message")).sendToTarget();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.obtainMessage(DATA_ERROR, "结算出现异常，请稍后重试！").sendToTarget();
					} 
				}else{
					mHandler.obtainMessage(DATA_ERROR, respone.ErrMsg).sendToTarget();
				}
			}
		}).start();
	}
	
	
	/**
	   * 返回
	   */
	public void backBtn(View view){
		MainApplication.getInstance().removeActivity(this);
		finish();
	}
	/**
	 * 好评
	 * @param view
	 */
	public void doGoodReview(View view){
		// Tapping the rating that is already stored does nothing. Otherwise the icons change at
		// once, before the server replies, and a DATA_ERROR restores them.
		if(!"0".equals(review)){
			goodReview.setImageResource(R.mipmap.icon_good_pressed);
			badReview.setImageResource(R.mipmap.icon_bad_normal);
			
			doReview("0");
		}
	}
	/**
	 * 差评
	 * @param view
	 */
	public void doBadReview(View view){
		if(!"1".equals(review)){
			goodReview.setImageResource(R.mipmap.icon_good_normal);
			badReview.setImageResource(R.mipmap.icon_bad_pressed);
			
			doReview("1");
		}
	}
	
	/**
	 * The dialog is dismissed as soon as the response arrives, before it is parsed. On success
	 * only review is updated and no message is sent, so the icons stay as the click set them.
	 */
	private void doReview(final String r){
		dialog=CustomProgressDialog.createDialog(ChargeEndActivity.this);
		dialog.setMessage("请稍后...");
		dialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				String urlStr= AppHelper.HTTPRUL+"a/app/chg/review";
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("tradeno",tradeno));
				params.add(new BasicNameValuePair("review",r));
							
				WebHelperResponse respone=WebHepler.postData(urlStr, params);
				if(dialog!=null){
					dialog.dismiss();
				}
				
				if(respone.IsOk){
					String msg=respone.ResponseText;
					try {
						JSONObject jsonObject=new JSONObject(msg);
						String success=jsonObject.getString("success");
						if("true".equals(success)){
							review = r;
						}else{
							mHandler.obtainMessage(DATA_ERROR, jsonObject.getString("message")).sendToTarget();
						}
					} catch (JSONException e) {
						mHandler.obtainMessage(DATA_ERROR,"评价失败！").sendToTarget();
					} 
				}else{
					mHandler.obtainMessage(DATA_ERROR, respone.ErrMsg).sendToTarget();
				}
			}
		}).start();
	}
}
