// Stand-in for the Getui push SDK: broadcasts the client id on initialize and, through pushMessage, a message, as the push service would.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class PushManager {
	private static final String ACTION = "com.igexin.sdk.action.YOUR_GETUI_APP_ID";
	private static final int ACTION_MESSAGE = 10001;
	private static final int ACTION_CLIENT_ID = 10002;

	private static PushManager instance;

	private final String clientId = randomHex(16);
	private final List<String> feedback = new ArrayList<String>();
	private Context appContext;
	private int messageCount;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	private static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		new SecureRandom().nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	/** Starts the "service": the client id (one per process) is broadcast to the app. */
	public void initialize(Context context) {
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Intent intent = new Intent(ACTION);
		intent.setPackage(appContext.getPackageName());
		intent.putExtra("action", ACTION_CLIENT_ID);
		intent.putExtra("clientid", clientId);
		appContext.sendBroadcast(intent);
	}

	/** Records the receipt; read back with getFeedbackMessages(). */
	public synchronized boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		feedback.add(taskid + "," + messageid + "," + actionid);
		return true;
	}

	/** Receipts sent so far, each as "taskid,messageid,actionid". */
	public synchronized List<String> getFeedbackMessages() {
		return new ArrayList<String>(feedback);
	}

	/** Delivers a pushed message (payload as UTF-8 bytes) to the app, as the push service would. */
	public void pushMessage(Context context, String payloadJson) {
		int n;
		synchronized (this) {
			n = ++messageCount;
		}
		Intent intent = new Intent(ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", ACTION_MESSAGE);
		intent.putExtra("payload", payloadJson.getBytes(Charset.forName("UTF-8")));
		intent.putExtra("taskid", "task" + n);
		intent.putExtra("messageid", "msg" + n);
		context.sendBroadcast(intent);
	}
}
