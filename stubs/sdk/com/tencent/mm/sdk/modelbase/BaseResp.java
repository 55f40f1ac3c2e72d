// Stand-in for the WeChat SDK: base of answers from WeChat; errCode 0 success, -2 cancelled, other failed.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public int errCode;
	public String errStr;

	public abstract int getType();
}
