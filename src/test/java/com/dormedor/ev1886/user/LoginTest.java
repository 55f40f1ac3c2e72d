/*
 * Exercises the account screens: login with its preferences and push alias, register and reset
 * password with their verify-code countdown, and binding an email. fillWithCode() takes the verify
 * code from the test server after the send-success toast, so it must run before any submit.
 * Register and reset screens keep a Timer in a field named timer. stopCountdown() cancels it by
 * reflection so that no tick runs after the checks, and the countdown test shortens the count by
 * setting timeNum.
 */
package com.dormedor.ev1886.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Timer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dormedor.ev1886.MainActivity;
import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.testsupport.AppTest;

/** J24-J27: login, register, reset password and bind email. */
public class LoginTest extends AppTest {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Used where the toast follows a server reply, so the text is waited on rather than asserted
	 * at once.
	 */
	private static void waitForToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static void waitForFinish(Activity a) {
		waitFor(a.getClass().getSimpleName() + " finishing", () -> a.isFinishing());
	}

	/** Sends the verify code as the user does and fills the form with it; returns the countdown button. */
	private Button fillWithCode(Activity a, String mobile, String pw, String pwConfirm) {
		type(a, R.id.txt_user_phone, mobile);
		Button verify = (Button) a.findViewById(R.id.btn_fetch_verify);
		verify.performClick();
		waitForToast("成功发送验证信息到您的手机，请查看！");
		// The code is read only after the success toast, since until then the server has issued
		// none for this mobile.
		type(a, R.id.txt_verify_code, server.verifyCode(mobile));
		type(a, R.id.txt_user_name, "赵六");
		type(a, R.id.txt_user_pw, pw);
		type(a, R.id.txt_user_pw1, pwConfirm);
		return verify;
	}

	/**
	 * Called right after a submit, while the countdown started by fillWithCode is still running,
	 * so the field is set.
	 */
	private static void stopCountdown(Activity a) {
		((Timer) ReflectionHelpers.getField(a, "timer")).cancel();
	}

	/** J24: the login screen the user tab opens posts app/login, saves the account, binds the push alias, returns RESULT_OK. */
	@Test
	public void j24LoginSavesAccountAndReturnsOk() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The client id must be known before login, because the alias check at the end compares
		// against it.
		waitFor("push client id", () -> !AppHelper.ClientId.isEmpty());
		MainActivity.setCurrentTabNavi();
		main.findViewById(R.id.ll_main_usr).performClick();
		LoginActivity login = (LoginActivity) launch(nextStarted(main));
		type(login, R.id.etx_User_UserNo, USER);
		type(login, R.id.etx_User_UserPw, PASSWORD);
		// Ticking auto-login makes the login keep the password and set isAuto to "1", as the
		// preference checks below expect.
		login.findViewById(R.id.ckb_Login_Auto).performClick();
		login.findViewById(R.id.btn_User_Submit).performClick();
		waitForFinish(login);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("1", AppHelper.UserId);
		SharedPreferences p = MainApplication.getSharedPreferences("configPreference");
		assertEquals(USER, p.getString("UserNo", ""));
		assertEquals(PASSWORD, p.getString("UserPw", ""));
		assertEquals("1", p.getString("isAuto", ""));
		assertEquals("0", p.getString("isLogout", ""));
		// The alias is keyed "getui_" plus user id 1 and must map to this device's client id.
		waitFor("push alias", () -> AppHelper.ClientId.equals(server.aliases().get("getui_1")));
	}

	/** J24: empty fields are refused before any request, a wrong password by the server; neither logs in. */
	@Test
	public void loginRefusesEmptyFieldsAndWrongPassword() {
		// Each refusal is asserted right after the click with no wait, so these messages come
		// before any request.
		LoginActivity login = launch(LoginActivity.class, new Intent());
		login.findViewById(R.id.btn_User_Submit).performClick();
		assertEquals("请输入登录账户信息！", ShadowToast.getTextOfLatestToast());
		type(login, R.id.etx_User_UserNo, USER);
		login.findViewById(R.id.btn_User_Submit).performClick();
		assertEquals("请输入登录密码信息！", ShadowToast.getTextOfLatestToast());

		// A wrong password does reach the server. Its reply shows an error toast, and UserId and
		// the saved UserNo both stay empty.
		type(login, R.id.etx_User_UserPw, "654321");
		login.findViewById(R.id.btn_User_Submit).performClick();
		waitForToast("用户名或密码错误");
		assertFalse(login.isFinishing());
		assertEquals("", AppHelper.UserId);
		assertEquals("", MainApplication.getSharedPreferences("configPreference").getString("UserNo", ""));
	}

	/** J24: a login with "记住密码" and "自动登录" left unchecked keeps no password, and the next login screen shows none. */
	@Test
	public void loginUncheckedKeepsNoPassword() {
		LoginActivity login = launch(LoginActivity.class, new Intent());
		type(login, R.id.etx_User_UserNo, USER);
		type(login, R.id.etx_User_UserPw, PASSWORD);
		login.findViewById(R.id.btn_User_Submit).performClick();
		waitForFinish(login);
		assertEquals("1", AppHelper.UserId);
		// Without the checkboxes UserPw stays empty, but UserNo is kept and prefilled on the next
		// login screen.
		assertEquals("", MainApplication.getSharedPreferences("configPreference").getString("UserPw", ""));
		LoginActivity again = launch(LoginActivity.class, new Intent());
		assertEquals(USER, ((EditText) again.findViewById(R.id.etx_User_UserNo)).getText().toString());
		assertEquals("", ((EditText) again.findViewById(R.id.etx_User_UserPw)).getText().toString());
	}

	/** J25: register from the login screen's link: verify code and countdown, f/app/login/reg, then BindEmailActivity "reg". */
	@Test
	public void j25Register() throws Exception {
		LoginActivity login = launch(LoginActivity.class, new Intent());
		login.findViewById(R.id.txt_user_reg).performClick();
		RegisterActivity reg = (RegisterActivity) launch(nextStarted(login));
		Button verify = fillWithCode(reg, "13600136000", "abc123", "abc123");
		// While counting down, the button shows a number of seconds and cannot be clicked.
		assertTrue(verify.getText().toString().matches("\\d+秒"));
		assertFalse(verify.isClickable());
		reg.findViewById(R.id.btn_user_submit).performClick();
		Intent bind = nextStarted(reg);
		// Cancelled after the submit so that no countdown tick runs after the screen's checks.
		stopCountdown(reg);
		assertEquals(BindEmailActivity.class.getName(), bind.getComponent().getClassName());
		assertEquals("reg", bind.getStringExtra("type"));
		// Logging in with the new account shows that the registration reached the server.
		login("13600136000", "abc123");
	}

	/** J25/J26: a malformed mobile is refused before any request, and so is a password that differs from its confirmation. */
	@Test
	public void registerChecksBeforeAnyRequest() {
		RegisterActivity reg = launch(RegisterActivity.class, new Intent());
		type(reg, R.id.txt_user_phone, "12000000000"); // the server would take it
		Button verify = (Button) reg.findViewById(R.id.btn_fetch_verify);
		verify.performClick();
		assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		assertEquals("获取验证码", verify.getText().toString());
		// No code was issued, so the mobile check happens on the client.
		assertNull(server.verifyCode("12000000000"));

		fillWithCode(reg, "13600136000", "abc123", "abc124");
		reg.findViewById(R.id.btn_user_submit).performClick();
		waitForToast("密码为空或两次密码不一致！");
		stopCountdown(reg);
		assertEquals(null, shadowOf(reg).getNextStartedActivity());
		assertTrue(server.verifyCode("13600136000") != null); // not used up by f/app/login/reg
	}

	/** J26: reset from the login screen's link: verify code, f/app/login/resetpwd, BindEmailActivity; the new password logs in. */
	@Test
	public void j26ResetPassword() throws Exception {
		LoginActivity login = launch(LoginActivity.class, new Intent());
		login.findViewById(R.id.txt_user_getpw).performClick();
		ResetPwActivity reset = (ResetPwActivity) launch(nextStarted(login));
		fillWithCode(reset, "13900139000", "new654", "new654");
		reset.findViewById(R.id.btn_user_submit).performClick();
		Intent bind = nextStarted(reset);
		stopCountdown(reset);
		assertEquals(BindEmailActivity.class.getName(), bind.getComponent().getClassName());
		login("13900139000", "new654");
	}

	/** J26: two quick taps on the verify button run one countdown: once it ends, no tick changes the button again. */
	@Test
	public void resetVerifyTwoTapsOneCountdown() throws Exception {
		ResetPwActivity reset = launch(ResetPwActivity.class, new Intent());
		type(reset, R.id.txt_user_phone, "13900139000");
		Button verify = (Button) reset.findViewById(R.id.btn_fetch_verify);
		verify.performClick();
		verify.performClick();
		// Shrinks the countdown after both taps have started it; the test then waits for the timer
		// field to be cleared when it ends.
		ReflectionHelpers.setField(reset, "timeNum", 2); // a 2 s countdown
		waitFor("countdown end", () -> ReflectionHelpers.getField(reset, "timer") == null);
		// 1.5 s covers at least one more tick of a per-second countdown. Idling the looper then
		// delivers any late tick, which must leave the button reset.
		Thread.sleep(1500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("获取验证码", verify.getText().toString());
		assertTrue(verify.isClickable());
	}

	/** J27: bind an email from the user info screen; the user info screen then shows it. */
	@Test
	public void j27BindEmail() throws Exception {
		login("13900139000", "654321");
		UserInfoActivity info = launch(UserInfoActivity.class, new Intent().putExtra("fileName", ""));
		info.bindEmail(null);
		Intent intent = nextStarted(info);
		// From user info, BindEmailActivity is opened with type "usr", unlike the "reg" used after
		// registration.
		assertEquals("usr", intent.getStringExtra("type"));
		BindEmailActivity bind = (BindEmailActivity) launch(intent);
		type(bind, R.id.txt_modi_content, "lisi@example.com");
		bind.saveInfo(null);
		waitForFinish(bind);
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());

		// A fresh UserInfoActivity loads the profile again, so the new email shows only once that
		// reply arrives.
		TextView email = (TextView) launch(UserInfoActivity.class, new Intent()).findViewById(R.id.user_info_email);
		waitFor("email shown", () -> "lisi@example.com".equals(email.getText().toString()));
	}
}
