/*
 * Opens the app's two help actions: a feedback mail through whatever app handles mailto, and an
 * about dialog with the app name and installed version.
 */
package com.dormedor.ev1886.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.dormedor.ev1886.R;

/**
 * 意见反馈与关于
 */
public class UIHelper {

	/**
	 * 意见反馈：交给邮件应用
	 */
	public static void showFeedBack(Context context) {
		// ACTION_SENDTO with a bare mailto URI matches only mail apps and leaves the recipient
		// empty.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " 意见反馈");
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Without a mail app startActivity throws; the toast is shown instead of a crash.
			Toast.makeText(context, "未找到邮件应用，无法发送反馈", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 关于我们
	 */
	public static void showAbout(Context context) {
		// Stays empty, so the dialog shows a blank version, when the package has no versionName or
		// the lookup fails.
		String version = "";
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			if (name != null) {
				version = name;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		new AlertDialog.Builder(context)
				.setTitle("关于我们")
				.setMessage(context.getString(R.string.app_name) + "\n版本：" + version)
				.setPositiveButton("确定", null)
				.show();
	}
}
