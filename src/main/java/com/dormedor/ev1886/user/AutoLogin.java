/*
 * Signs in with the account kept in the configPreference preferences, unless the user logged out
 * or turned off auto login. The login request runs on a new thread while the caller blocks on
 * join, and success is judged afterwards by whether AppHelper.UserId is non-empty. If that field
 * already holds an id from an earlier login, the result is true no matter what this request did.
 */
package com.dormedor.ev1886.user;

import android.content.SharedPreferences;
import android.util.Log;

import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * 用保存的账号自动登录（规则同 MainActivity 的 autoLogin）
 */
public class AutoLogin {

	/**
	 * Runs on the UI thread and waits for the login request, which runs on a worker thread.
	 * 
	 * @return 现在是否已登录
	 */
	public static boolean loginAuto() {
		SharedPreferences preference = MainApplication.getSharedPreferences("configPreference");
		String isLogout = preference.getString("isLogout", "");
		String isAuto = preference.getString("isAuto", "");
		// Either flag stops the login: isLogout equal to "1", or isAuto not equal to "1"; a
		// missing key reads as empty and so disables auto login.
		if ("1".equals(isLogout) || !"1".equals(isAuto)) {
			return false;
		}
		final String userno = preference.getString("UserNo", "");
		final String userpw = preference.getString("UserPw", "");

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("username", userno));
				params.add(new BasicNameValuePair("password", userpw));
				WebHelperResponse respone = WebHepler.postData(AppHelper.HTTPRUL
						+ "f/app/chg/login", params);
				// A failed request is only logged, and UserId keeps its earlier value.
				if (!respone.IsOk) {
					Log.e("evcg", respone.ErrMsg);
					return;
				}
				try {
					JSONObject jsonObject = new JSONObject(respone.ResponseText);
					// Only a success value of exactly "true" updates the user fields; a missing
					// data, id or loginName throws and is logged.
					if ("true".equals(jsonObject.getString("success"))) {
						JSONObject data = jsonObject.getJSONObject("data");
						String id = data.getString("id");
						String loginName = data.getString("loginName");
						AppHelper.UserId = id;
						AppHelper.UserName = loginName;
					}
				} catch (Exception e) {
					Log.e("evcg", "自动登录出现异常：" + e);
				}
			}
		});
		thread.start();
		try {
			// join makes the worker's writes to AppHelper visible on this thread, so the check
			// below sees them.
			thread.join();
		} catch (InterruptedException e) {
			// An interrupted wait restores the interrupt flag and goes on to the check, which may
			// then run before the login has finished.
			Thread.currentThread().interrupt();
		}
		return !StringUtils.isEmpty(AppHelper.UserId);
	}
}
