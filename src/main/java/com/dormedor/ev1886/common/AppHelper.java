/*
 * Process-wide mutable fields that other classes read and write: the server base, read once at
 * class load from PropUtils; the signed-in user; the push id; and the HTTP timeout.
 */
package com.dormedor.ev1886.common;

import com.dormedor.ev1886.utils.PropUtils;

/**
 * The app's global state.
 */
public class AppHelper {
	/** 服务器地址，以 "/" 结尾；取自 ev1886.properties 的 server_url */
	public static String HTTPRUL = PropUtils.getProperty("server_url");
	/** 登录用户 id，空表示未登录 */
	public static String UserId = "";
	public static String UserName = "";
	public static String UserPwd = "";
	/** 推送 client id */
	public static String ClientId = "";
	/** HTTP 连接与读取超时（毫秒） */
	public static int LongTime = 30000;
}
