/*
 * Shows a paged list of charging trades that supports pull-down refresh and load-more. Each load
 * runs obtainChargeInfo on a worker thread, which requests page start/limit+1 from the tradelist
 * endpoint, fills tempList with display maps and advances start. The row count it returns goes to
 * msgHandler as MSG_ROWNUM for the first load, MSG_REFRESH or MSG_MORE. On the UI thread,
 * updateView appends tempList to chargeList and decides whether more pages can be loaded. Tapping
 * a row opens ChargeDetailActivity with that row's id.
 */
package com.dormedor.ev1886.charge;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.BaseActivity;
import com.dormedor.ev1886.common.CustomHandler;
import com.dormedor.ev1886.common.CustomProgressDialog;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.utils.PullDownListView;
import com.dormedor.ev1886.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeListActivity extends BaseActivity implements PullDownListView.OnRefreshListioner {
	private CustomProgressDialog dialog = null;
	/**
	 * For the three load messages, obj is the boxed row count of the page just fetched; for
	 * EXCEPTION, it is the text to show.
	 */
	private static final int MSG_ROWNUM = 0;
	private static final int MSG_REFRESH = 1;
	private static final int MSG_MORE = 2;
	private static final int EXCEPTION = 3;
	
	private PullDownListView mPullDownView;
	
	private ListView chargeListView = null;
	private ChargeListAdapter chargeAdapter = null;

	private ArrayList<HashMap<String, Object>> chargeList;
	private ArrayList<HashMap<String, Object>> tempList;
	
	/**
	 * This is the offset of the next row to request. For example, start=20 with limit=10 gives
	 * pageNo 3.
	 */
	private int start=0;
	/**
	 * This is the page size sent to the server and also the threshold updateView uses to decide
	 * whether more pages may exist.
	 */
	private int limit=10;
	
	private LinearLayout nodataLL=null;
	private CustomHandler<ChargeListActivity> msgHandler=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.charge_list);
		initHandler();
		nodataLL=(LinearLayout)findViewById(R.id.ll_no_data);

		// The dialog covers only the first load, and MSG_ROWNUM dismisses it.
		dialog = CustomProgressDialog.createDialog(this);
		dialog.setMessage("请稍后……");
		dialog.show();
		
		mPullDownView=(PullDownListView)findViewById(R.id.card_bind_list);
		mPullDownView.setRefreshListioner(this);
		chargeListView=mPullDownView.mListView;
		chargeList = new ArrayList<HashMap<String, Object>>();

		chargeAdapter = new ChargeListAdapter(this,chargeList,R.layout.lvw_charge_item);

		chargeListView.setAdapter(chargeAdapter);
		chargeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// the list has a pull-down header row at position 0
				HashMap<String, Object> map = chargeList.get(position - 1);
				Intent intent = new Intent(ChargeListActivity.this,ChargeDetailActivity.class);
				intent.putExtra("id", (String) map.get("id"));
				startActivity(intent);
			}
		});
		// The first load starts with start at 0, so it requests page 1.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int rownum=obtainChargeInfo();
				msgHandler.obtainMessage(MSG_ROWNUM, rownum).sendToTarget();
			}
		}).start();
	}
	
	/**
	 * onCreate must call this before any fetch thread starts, because those threads post to
	 * msgHandler. Messages are handled only while getReference().get() still returns the activity.
	 */
	private void initHandler() {
		msgHandler=new CustomHandler<ChargeListActivity>(this){
			@Override
			public void handleMessage(Message msg) {
				ChargeListActivity outer=getReference().get();
				if(outer!=null){
					switch(msg.what) {
					case MSG_ROWNUM:
						if(dialog!=null){
							dialog.dismiss();
						}
						if(msg.obj!=null&&!StringUtils.isEmpty(msg.obj.toString())){
							int rownum=Integer.parseInt(msg.obj.toString());
							// obtainChargeInfo also returns 0 after an error, so a failed first
							// load shows the no-data panel as well as the EXCEPTION toast.
							if(rownum<=0){
								nodataLL.setVisibility(View.VISIBLE);
								mPullDownView.setVisibility(View.GONE);
							}else{
								nodataLL.setVisibility(View.GONE);
								mPullDownView.setVisibility(View.VISIBLE);
							}
							updateView(msg.obj.toString());
						}
						break;
					case MSG_REFRESH:
						if(dialog!=null){
							dialog.dismiss();
						}
						if(msg.obj!=null&&!StringUtils.isEmpty(msg.obj.toString())){
							int rownum=Integer.parseInt(msg.obj.toString());
							if(rownum<=0){
								nodataLL.setVisibility(View.VISIBLE);
								mPullDownView.setVisibility(View.GONE);
							}else{
								nodataLL.setVisibility(View.GONE);
								mPullDownView.setVisibility(View.VISIBLE);
							}
							
							// Clearing before updateView appends makes a refresh replace the list
							// rather than extend it; onRefresh has already set start back to 0.
							chargeList.clear();
							mPullDownView.onRefreshComplete();
		 					updateView(msg.obj.toString());
						}
						break;
					case MSG_MORE:
						if(dialog!=null){
							dialog.dismiss();
						}
						if(msg.obj!=null&&!StringUtils.isEmpty(msg.obj.toString())){
							// A load-more never changes the no-data panel. A page of 0 rows
							// appends nothing and switches load-more off.
							mPullDownView.onLoadMoreComplete();
							updateView(msg.obj.toString());
						}
						break;
					case EXCEPTION:
						// The dialog is not dismissed here, but each fetch thread still sends its
						// row-count message after obtainChargeInfo returns, and that message
						// dismisses it.
						if(msg.obj!=null&&!StringUtils.isEmpty(msg.obj.toString())){
							Toast.makeText(ChargeListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
						}
						break;
					}
				}
			}
			
		};
		
	}
	/**
	 * A full page keeps load-more enabled: with limit 10, a page of 10 rows enables it and a page
	 * of 7 disables it. tempList is set to null after being appended, so a second call without a
	 * new fetch adds nothing.
	 */
	private void updateView(String rowCountText){
		int rownum=Integer.parseInt(rowCountText);
		if(rownum>=limit){
			mPullDownView.setMore(true);
		}else{
			mPullDownView.setMore(false);
		}
		if (tempList != null  ) {
			chargeList.addAll(tempList);
			
			chargeAdapter.notifyDataSetChanged();
		}
		tempList=null;
	}
	@SuppressLint("UseValueOf")
	public int obtainChargeInfo() {
		int rownum=0;
		tempList = new ArrayList<HashMap<String, Object>>();
		String urlStr= AppHelper.HTTPRUL+"a/app/trade/tradelist";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		int pageNo=start/limit+1;
		params.add(new BasicNameValuePair("pageNo",pageNo+""));
		params.add(new BasicNameValuePair("pageSize", limit+""));
		WebHelperResponse respone=WebHepler.postData(urlStr, params);
		if(respone.IsOk){
			String msg=respone.ResponseText;
			try {
				JSONObject jsonObject=new JSONObject(msg);
				// A reply without rowCount returns 0 without any message, leaving tempList empty.
				if(!jsonObject.has("rowCount")){
					return 0;
				}
				String rowCount=jsonObject.getString("rowCount");
				
				// An empty rowCount leaves start unchanged, and the page is still parsed.
				if(rowCount==null||rowCount.equals("")){
				}else if(start<new Integer(rowCount)){
					start=start+limit;
				}else{
					// all rows already loaded
					start=new Integer(rowCount);
					return rownum;
				}
				
				String success=jsonObject.getString("success");
				if("true".equals(success)){
					JSONArray ja=jsonObject.getJSONArray("data");
					if(ja!=null&&ja.length()>0){
						for(int i=0;i<ja.length();i++){
							HashMap<String, Object> map1 = new HashMap<String, Object>();
							map1.put("id", StringUtils.getString(ja.getJSONObject(i), "id"));
							map1.put("addr", StringUtils.getString(ja.getJSONObject(i), "addr"));
							map1.put("cardno", StringUtils.getString(ja.getJSONObject(i), "cardno"));
							// Values are stored with their labels and units already applied, so
							// the adapter can show the map entries as they are.
							map1.put("stakeno", "充电桩："+StringUtils.getString(ja.getJSONObject(i), "stakeno"));
							map1.put("tradeno", "流水号："+StringUtils.getString(ja.getJSONObject(i), "tradeno"));
							
							String power= StringUtils.getString(ja.getJSONObject(i), "power");
							if(StringUtils.isEmpty(power)){
								map1.put("total", "总电量：");
							}else{
								map1.put("total", "总电量："+StringUtils.formatDec(power)+"kWh");
							}
							
							map1.put("time1", StringUtils.getString(ja.getJSONObject(i), "starttime"));
							map1.put("time2", StringUtils.getString(ja.getJSONObject(i), "endtime"));
							// Only the codes "01", "02" and "99" get a label, meaning unpaid,
							// cancelled and paid; any other code leaves the map without an "ispay"
							// entry.
							if("01".equals(StringUtils.getString(ja.getJSONObject(i), "ispay"))){
								map1.put("ispay", "未支付");
							}else if("02".equals(StringUtils.getString(ja.getJSONObject(i), "ispay"))){
								map1.put("ispay", "已取消");
							}else if("99".equals(StringUtils.getString(ja.getJSONObject(i), "ispay"))){
								map1.put("ispay", "已支付");
							}
							tempList.add(map1);
						}
						// This is the size of this page, not the server's total rowCount.
						rownum=ja.length();
					}
				}else{
					msgHandler.obtainMessage(EXCEPTION, jsonObject.getString("message")).sendToTarget();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msgHandler.obtainMessage(EXCEPTION, "获取充电信息失败，请重试").sendToTarget();
			} 
		}else{
			msgHandler.obtainMessage(EXCEPTION, respone.ErrMsg).sendToTarget();
		}
		return rownum;
	}
	@Override
	public void onRefresh() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// start is reset on the worker thread just before the fetch, so the refresh loads
				// page 1.
				start=0;
				int rownum=obtainChargeInfo();
				msgHandler.obtainMessage(MSG_REFRESH, rownum).sendToTarget();
			}
		}).start();
		
	}
	@Override
	public void onLoadMore() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A load-more continues from the start value left by the previous fetch.
				int rownum=obtainChargeInfo();
				msgHandler.obtainMessage(MSG_MORE, rownum).sendToTarget();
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
	
}
