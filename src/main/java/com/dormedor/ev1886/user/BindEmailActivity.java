/*
 * Reuses ModiUserInfoActivity for the email field by putting its field name and title into the
 * intent's "data" bundle before the parent's onCreate runs.
 */
package com.dormedor.ev1886.user;

import android.os.Bundle;

/**
 * 绑定邮箱（注册后、重置密码后或个人资料中打开）：即修改资料项 email
 */
public class BindEmailActivity extends ModiUserInfoActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Bundle bundle = new Bundle();
		bundle.putString("fname", "email");
		bundle.putString("ftitle", "邮箱");
		getIntent().putExtra("data", bundle);
		super.onCreate(savedInstanceState);
	}
}
