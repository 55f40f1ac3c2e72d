/*
 * Drives MainActivity under Robolectric against the server at AppHelper.HTTPRUL: switching tabs,
 * auto-login from saved preferences, the charge button's routing by trade state, and the double
 * back press that exits. Helpers start the activity on the map tab, write the saved login, read
 * the current tab and icons, and wait out asynchronous replies so none leak into the next test.
 */
package com.dormedor.ev1886;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.dormedor.ev1886.charge.ChargeDetailActivity;
import com.dormedor.ev1886.charge.ChargeMonitorActivity;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.map.MapNaviActivity;
import com.dormedor.ev1886.testsupport.AppTest;
import com.dormedor.ev1886.user.LoginActivity;
import com.dormedor.ev1886.user.UserCenterActivity;
import com.dormedor.ev1886.zxing.activity.CaptureActivity;

/** J2-J4: MainActivity's tab bar, charge button and back key. */
public class MainScreenTest extends AppTest {

	private static MainActivity start() {
		// setup runs the activity through create, start and resume, so the tabs exist when this
		// returns.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.setCurrentTabNavi(); // currentChannel is static: start from the map tab
		return main;
	}

	private static void saveLogin(String user, String password, String isAuto, String isLogout) {
		// commit writes at once, so the next tab click reads these values.
		MainApplication.getSharedPreferences("configPreference").edit().putString("UserNo", user)
				.putString("UserPw", password).putString("isAuto", isAuto).putString("isLogout", isLogout).commit();
	}

	private static String tab(MainActivity main) {
		return main.getTabHost().getCurrentTabTag();
	}

	private static int icon(MainActivity main, int id) {
		// Gives the drawable resource the icon was created from, so a test can tell the selected
		// and normal icons apart.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Waits for the user tab's balance, so that no reply of it is left over for the next test. */
	private static void waitForAccount(MainActivity main) {
		TextView balance = (TextView) main.getLocalActivityManager().getCurrentActivity()
				.findViewById(R.id.txt_account_balance);
		// "100.00" is the logged-in user's starting balance on the server.
		waitFor("account shown", () -> "100.00".equals(balance.getText().toString()));
	}

	private static String started(Activity activity) {
		return nextStarted(activity).getComponent().getClassName();
	}

	/** J2: logged in, the tab bar switches to the user centre and back to the map, icons following. */
	@Test
	public void j2TabBarSwitchesTabs() throws Exception {
		assertEquals(2131558595, R.id.ll_main_navi);
		assertEquals(2131558599, R.id.ll_main_usr);
		// Logged in first, so the user tab opens the user centre directly instead of
		// LoginActivity.
		login();
		MainActivity main = start();
		main.findViewById(R.id.ll_main_usr).performClick();
		assertEquals("usr", tab(main));
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof UserCenterActivity);
		assertEquals(R.mipmap.tab_user_sel, icon(main, R.id.img_main_usr));
		// Switching back before the balance reply lands would leave it pending for the next test.
		waitForAccount(main);
		main.findViewById(R.id.ll_main_navi).performClick();
		assertEquals("navi", tab(main));
		assertEquals(R.mipmap.tab_user_nor, icon(main, R.id.img_main_usr));
	}

	/** J2: the user tab logs in by itself (f/app/chg/login) only when isAuto is "1" and isLogout is not "1". */
	@Test
	public void userTabAutoLoginsOnlyWhenAutoAndNotLoggedOut() {
		MainActivity main = start();
		View usr = main.findViewById(R.id.ll_main_usr);
		// isLogout "1" blocks auto-login even with isAuto "1".
		saveLogin(USER, PASSWORD, "1", "1");
		usr.performClick();
		assertEquals(LoginActivity.class.getName(), started(main));
		// isAuto "0": no auto-login either, so the tab stays on the map and no user id is set.
		saveLogin(USER, PASSWORD, "0", "0");
		usr.performClick();
		assertEquals(LoginActivity.class.getName(), started(main));
		assertEquals("navi", tab(main));
		assertEquals("", AppHelper.UserId);

		// Only this pair logs in; the tab change follows the login reply, hence the wait.
		saveLogin(USER, PASSWORD, "1", "0");
		usr.performClick();
		waitFor("user tab", () -> "usr".equals(tab(main)));
		assertEquals("1", AppHelper.UserId);
		// A successful auto-login starts no LoginActivity.
		assertEquals(null, shadowOf((Activity) main).getNextStartedActivity());
		waitForAccount(main);
	}

	/** J2: a failed auto-login opens LoginActivity; its RESULT_OK brings back the map tab, and the user tab opens next. */
	@Test
	public void loginResultOkReturnsToTheMapTab() throws Exception {
		MainActivity main = start();
		// A wrong saved password makes the auto-login fail, which opens LoginActivity.
		saveLogin(USER, "changed", "1", "0");
		main.findViewById(R.id.ll_main_usr).performClick();
		Intent login = nextStarted(main);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Hidden here so the assertion below shows that the login result makes the map visible
		// again.
		MapNaviActivity.mMapView.setVisibility(View.GONE);

		login();
		// Feeds RESULT_OK back as if LoginActivity had logged in and closed.
		shadowOf((Activity) main).receiveResult(login, Activity.RESULT_OK, new Intent());
		assertEquals("navi", tab(main));
		assertEquals(View.VISIBLE, MapNaviActivity.mMapView.getVisibility());
		assertEquals(R.mipmap.tab_main_sel, icon(main, R.id.img_main_navi));
		main.findViewById(R.id.ll_main_usr).performClick();
		assertEquals("usr", tab(main));
		waitForAccount(main);
	}

	/** J3: the charge button asks a/app/chg/checkinfo: "10" opens the scanner, "21" the monitor, "30" the trade detail. */
	@Test
	public void j3ChargeButtonFollowsCheckinfo() throws Exception {
		login();
		MainActivity main = start();
		View chg = main.findViewById(R.id.ll_main_chg);
		// User 1 has no open trade yet, so the answer sends the user to the scanner.
		chg.performClick();
		assertEquals(CaptureActivity.class.getName(), started(main));

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("stakeno", "1101000100000001"));
		params.add(new BasicNameValuePair("chargeAddress", ""));
		// Starting a charge straight through the server leaves an open trade, which turns the next
		// click into the monitor.
		assertTrue(WebHepler.postData(AppHelper.HTTPRUL + "a/app/trade/startchg", params).IsOk);
		chg.performClick();
		Intent monitor = nextStarted(main);
		assertEquals(ChargeMonitorActivity.class.getName(), monitor.getComponent().getClassName());
		assertEquals("21", monitor.getStringExtra("type"));
		assertEquals("1101000100000001", monitor.getStringExtra("stakeno"));
		assertFalse(monitor.getStringExtra("tradeno").isEmpty());

		// not logged in: the saved account of user 2, who owes a finished trade, logs in by itself
		AppHelper.UserId = "";
		saveLogin("13900139000", "654321", "1", "0");
		chg.performClick();
		Intent detail = nextStarted(main);
		assertEquals(ChargeDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertFalse(detail.getStringExtra("id").isEmpty());
		assertEquals("2", AppHelper.UserId);
	}

	/** J3: a charge check the server refuses (here the session has expired) shows its message and stays on the map tab. */
	@Test
	public void chargeCheckFailureShowsTheMessage() {
		// A user id without a login session, so the server rejects the check.
		AppHelper.UserId = "1";
		MainActivity main = start();
		main.findViewById(R.id.ll_main_chg).performClick();
		// The reply comes back asynchronously, so the toast is awaited before its text is read.
		waitFor("a toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("未登录", ShadowToast.getTextOfLatestToast());
		assertEquals("navi", tab(main));
	}

	/** J4: back once shows a toast; back again within 2 s ends every activity and exits the process. */
	@Test
	public void j4BackTwiceExits() {
		MainActivity main = start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first press only warns; the activity keeps running.
		main.dispatchKeyEvent(back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());

		SecurityManager old = System.getSecurityManager();
		// The replacement lets every permission pass but turns System.exit into an exception, so
		// the test JVM survives the second press.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.dispatchKeyEvent(back);
			// Reached only if the second press did not call System.exit.
			fail("System.exit not called");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Restored even on failure so later tests run without the throwing manager.
			System.setSecurityManager(old);
		}
		assertTrue(main.isFinishing());
		// Every activity was removed from the application's list before the exit.
		assertTrue(MainApplication.getInstance().mList.isEmpty());
	}
}
