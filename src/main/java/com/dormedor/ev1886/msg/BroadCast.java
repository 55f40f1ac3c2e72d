/*
 * Receives push broadcasts for one action and handles two action codes. For a message payload, it
 * acknowledges delivery through PushManager, shows a status-bar notification from the payload's
 * JSON content field, and stores its id, content and mtime fields in the ln_cs_msg table. For a
 * client-id broadcast, it stores the id in AppHelper.ClientId and, when a user id is already
 * known, posts the uid and cid pair to the server's push alias endpoint on a background thread.
 * The notification and database steps each parse the payload themselves, so a parse failure in one
 * does not stop the other.
 */
package com.dormedor.ev1886.msg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class BroadCast extends BroadcastReceiver{
	
	/**
	 * Holds the latest client id; the upload thread reads this field itself rather than a copy
	 * when it builds its request.
	 */
	private String cid = "";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.igexin.sdk.action.YOUR_GETUI_APP_ID".equals(action)) {
			Bundle bundle = intent.getExtras();
			int actionId = bundle.getInt("action");
			
			switch (actionId) {
			case 10001: 
				byte[] payloadData = bundle.getByteArray("payload");
				
				String taskid = bundle.getString("taskid");
				String messageid = bundle.getString("messageid");
				
				// The acknowledgement with code 90009 is sent before the payload is checked, so it
				// goes out even when no payload arrived.
				boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90009);
				
				Log.d("getui", "第三方回执接口调用" + (result ? "成功" : "失败"));
				
				if(payloadData != null){
					// Bytes are decoded with the platform default charset.
					String payload = new String(payloadData);
					//放入通知栏
					notification(context, payload);
					//写入本地库
					synMsg2DB(context, payload);
				}
				break;
				
			case 10002: 
				cid = bundle.getString("clientid");
				
				AppHelper.ClientId = cid;
				
				// Binding needs both ids; with no user known yet, only AppHelper.ClientId is
				// updated.
				if(!StringUtils.isEmpty(AppHelper.UserId) && !StringUtils.isEmpty(cid)){
					// The post runs on its own thread because onReceive is called on the main
					// thread, where network calls are not allowed.
					new Thread(new Runnable() {
						
						@Override
						public void run() {
							
							String url = AppHelper.HTTPRUL + "f/app/push/alias";
							 
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							// The user id is prefixed, so user 42 is sent as getui_42.
							params.add(new BasicNameValuePair("uid",  "getui_" + AppHelper.UserId));
							params.add(new BasicNameValuePair("cid", cid));
							
							WebHelperResponse respone = WebHepler.postData(url, params);

							if (respone.IsOk) {
						        final String msg = respone.ResponseText;
						        
						        try {
						        JSONObject obj = new JSONObject(msg);
						        
						        // getString throws if success is missing, which lands in the
						        // JSONException handler; the value is compared as text, so both a
						        // JSON true and the string "true" match.
						        String suc = obj.getString("success");
						        if("true".equals(suc)){
						        Log.i("evcg", AppHelper.UserId + "--" + cid + "绑定成功");  
							    }else{
						        String err=obj.getString("message");
						        Log.e("evcg", err);
							    }
						        } catch (JSONException e) {
							          Log.e("evcg", e.getMessage());
						        }
							} else {
								 Log.e("evcg", respone.ErrMsg);
							}
						}
					}).start();
				}
				
				break;
			
			default:
				break;
			}
		}		
	}
	
	private void synMsg2DB(final Context context, String data){
        SQLiteDatabase db = null;
        DatabaseHelper dbHelper = null;
        
        try {
        	JSONObject obj = new JSONObject(data);
        	
			dbHelper = new DatabaseHelper(context, "evcg_db");
			db = dbHelper.getWritableDatabase();
			// The row is committed only when setTransactionSuccessful is reached; a missing table
			// or failed insert throws before that.
			db.beginTransaction();
			
			String id = StringUtils.getString(obj, "id");
			String content = StringUtils.getString(obj, "content");
			String time = StringUtils.getString(obj, "mtime");
			
			db.execSQL("insert into ln_cs_msg(id,content,time) values(?,?,?)", new Object[]{id, content, time});
			
			db.setTransactionSuccessful();
			db.endTransaction();
			
		} catch (Exception e) {
			e.printStackTrace();
			 Log.e("evcg", e.getMessage());
		} finally{
            if( db != null ){    
                // A failed insert leaves the transaction open; ending it here rolls it back.
                if( db.inTransaction() ){
                    db.endTransaction();
                }
                db.close();
            }
            if( dbHelper != null ){
                dbHelper.close();
            }
		}
	}
	
	/**
	 * A fixed id is used for every notify call, so each new message replaces the previous
	 * notification instead of stacking.
	 */
	private static final int NOTIFICATION_ID = R.layout.msg_list;
	/**
     * 通告栏信息
     */
    private void notification(Context context, String data) {
    	String msg = "";
        try {
			JSONObject obj = new JSONObject(data);
			msg = StringUtils.getString(obj, "content");
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("evcg", e.getMessage());
			// Returns without notifying when the payload is not JSON; synMsg2DB still runs and
			// fails on its own parse.
			return;
		}
    	
		NotificationManager noti = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		 //定义notification的标题，内容
		CharSequence contentTitle = "电动汽车助手";
		CharSequence contentText = msg;
				
		//定义通知被触发时要启动的Intent
		Intent notiIntent = new Intent(context, MessageActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every notification
		// and updates its extras.
		PendingIntent contentIntent =
                PendingIntent.getActivity(context, 0, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(R.mipmap.ic_launcher, contentText, System.currentTimeMillis());
				
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        
        // Plain assignment makes auto-cancel the only flag, so tapping the notification removes
        // it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_LIGHTS;  //设置默认闪灯  
        notification.defaults |= Notification.DEFAULT_VIBRATE; //设置默认震动  
        
        // The sound is addressed as a raw resource by package name and resource id.
        notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" +R.raw.music);
        
        noti.notify(NOTIFICATION_ID, notification);
    }
	
}
