/*
 * Asks the server for a newer app version on a background thread and reports back on the main
 * thread through a Handler. If the server's versionCode is higher than the installed one, a dialog
 * offers to open the download URL. Otherwise a toast appears, but only when the caller asked for
 * messages. One shared instance serves the whole app through getUpdateManager.
 */
package com.dormedor.ev1886.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;

import org.json.JSONObject;

/**
 * 新版本检查：f/app/version 返回最新的 versionCode、versionName 与下载地址 url
 */
public class UpdateManager {
	private static UpdateManager updateManager;

	/**
	 * Bound to the main looper, so posts from the worker thread run on the thread where dialogs
	 * and toasts may be created.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private UpdateManager() {
	}

	public static synchronized UpdateManager getUpdateManager() {
		if (updateManager == null) {
			updateManager = new UpdateManager();
		}
		return updateManager;
	}

	/**
	 * @param showMessage 已是最新版本或检查失败时是否提示
	 */
	public void checkAppUpdate(final Context context, final boolean showMessage) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A blocking request, which is why it runs off the main thread.
				WebHelperResponse respone = WebHepler.postData(AppHelper.HTTPRUL + "f/app/version",
						null);
				String error = null;
				if (respone.IsOk) {
					try {
						JSONObject json = new JSONObject(respone.ResponseText);
						if ("true".equals(json.getString("success"))) {
							int versionCode = json.getInt("versionCode");
							final String versionName = json.getString("versionName");
							// The url from the reply is joined to HTTPRUL as it stands, so it must
							// be a path relative to that base.
							final String url = AppHelper.HTTPRUL + json.getString("url");
							int current = context.getPackageManager().getPackageInfo(
									context.getPackageName(), 0).versionCode;
							// For example, a server code of 12 against an installed 11 offers the
							// update; an equal or lower code counts as up to date.
							if (versionCode > current) {
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										showUpdateDialog(context, versionName, url);
									}
								});
							} else if (showMessage) {
								toast(context, "已经是最新版本");
							}
							// Returning here skips the error toast below, so only failures fall
							// through to it.
							return;
						}
						// Any success value other than "true" reports the server's message; a
						// missing message throws and shows the generic error instead.
						error = json.getString("message");
					} catch (Exception e) {
						Log.e("evcg", "版本检查出现异常：" + e);
						error = "版本检查出现异常！";
					}
				} else {
					error = respone.ErrMsg;
				}
				if (showMessage) {
					toast(context, error);
				}
			}
		}).start();
	}

	private void showUpdateDialog(final Context context, String versionName, final String url) {
		// Skipped when the activity is finishing, since its window may already be gone.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle("软件版本更新")
				.setMessage("发现新版本 " + versionName + "，是否下载？")
				.setPositiveButton("下载", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}

	/**
	 * Always posted to the main thread, so callers on the worker thread can use it.
	 */
	private void toast(final Context context, final String text) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
