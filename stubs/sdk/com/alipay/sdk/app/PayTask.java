// Stand-in for the Alipay SDK (a billing service): pay answers UNPAID (4000) unless a test's own call to setResultStatus says otherwise.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile String resultStatus = "4000";

	private final Activity activity;

	public PayTask(Activity activity) {
		this.activity = activity;
	}

	/** For tests only: the resultStatus later payments are answered with (9000 paid, 8000, 4000, 6001, 6002), kept until changed. */
	public static void setResultStatus(String code) {
		resultStatus = code;
	}

	/** For 9000 the result echoes the order with success="true", so its total_fee can be read back. */
	public String pay(String orderInfo) {
		// Returns at once with the chosen status and shows no payment screen. The real PayTask
		// runs the Alipay payment flow and blocks until that flow ends.
		String code = resultStatus;
		if ("9000".equals(code)) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		String memo;
		if ("8000".equals(code)) {
			memo = "正在处理中";
		} else if ("6001".equals(code)) {
			memo = "用户取消";
		} else if ("6002".equals(code)) {
			memo = "网络连接出错";
		} else {
			memo = "未支付";
		}
		return "resultStatus={" + code + "};memo={" + memo + "};result={}";
	}

	public String getVersion() {
		// A fixed string, where the real getVersion reports the version of the SDK in use.
		return "stand-in 1.0";
	}

	/** There is no Alipay account on this device. */
	public boolean checkAccountIfExist() {
		return false;
	}
}
