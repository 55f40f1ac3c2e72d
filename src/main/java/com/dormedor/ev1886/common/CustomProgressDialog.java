/*
 * Builds a loading dialog in code, with no layout file: a spinner and a message label side by side
 * in a padded horizontal layout. createDialog is the only way to get one, and setMessage returns
 * the dialog so the calls can chain into show.
 */
package com.dormedor.ev1886.common;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载中对话框
 */
public class CustomProgressDialog extends Dialog {
	private TextView mMessage;

	private CustomProgressDialog(Context context) {
		super(context);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context);
		// Must come before setContentView, because the framework accepts window features only
		// before content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 16dp converted to pixels; for example, density 2.0 gives 32 px of padding.
		int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER_VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		layout.addView(new ProgressBar(context));
		dialog.mMessage = new TextView(context);
		dialog.mMessage.setPadding(pad, 0, 0, 0);
		layout.addView(dialog.mMessage);
		dialog.setContentView(layout);
		return dialog;
	}

	public CustomProgressDialog setMessage(String message) {
		mMessage.setText(message);
		return this;
	}
}
