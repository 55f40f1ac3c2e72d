// Stand-in for the WeChat SDK (a billing service): a payment is answered UNPAID unless a test's own call to setPayResult says otherwise.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
	private static final String EXTRA_TYPE = "standin_wx_resp_type";
	private static final String EXTRA_ERR_CODE = "standin_wx_resp_errcode";
	private static final String EXTRA_ERR_STR = "standin_wx_resp_errstr";
	private static final int TYPE_PAY = 5;
	private static final int UNPAID = -1;

	private static volatile int payResult = UNPAID;

	/** For tests only: the errCode later payments are answered with (0 paid, -2 cancelled, -1 unpaid), kept until changed. */
	public static void setPayResult(int errCode) {
		payResult = errCode;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new Api(context, appId);
	}

	private static class Api implements IWXAPI {
		private final Context context;
		private String appId;

		Api(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		public boolean registerApp(String appId) {
			this.appId = appId;
			return true;
		}

		/** A payment is answered by starting <package>.wxapi.WXPayEntryActivity with the result. */
		public boolean sendReq(BaseReq req) {
			if (req == null || req.getType() != TYPE_PAY) {
				return false;
			}
			int code = payResult;
			Intent intent = new Intent();
			intent.setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_TYPE, TYPE_PAY);
			intent.putExtra(EXTRA_ERR_CODE, code);
			intent.putExtra(EXTRA_ERR_STR, code == 0 ? "" : code == -2 ? "已取消" : "未支付");
			context.startActivity(intent);
			return true;
		}

		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != TYPE_PAY) {
				return false;
			}
			PayResp resp = new PayResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, UNPAID);
			resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
			handler.onResp(resp);
			return true;
		}
	}
}
