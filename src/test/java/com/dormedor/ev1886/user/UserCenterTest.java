/*
 * Tests the user centre as the tab bar shows it inside MainActivity, along with its menu entries,
 * the user info screen's address and photo edits, storage and crop failures, and the password
 * change. userTab() logs in, runs MainActivity through setup and takes the user centre from the
 * LocalActivityManager. It then waits until the balance and an avatar of width 8 have loaded.
 * Results from child screens are handed back with receiveResult. Dialog buttons are pressed only
 * once the dialog shows, and the main looper is idled afterwards.
 */
package com.dormedor.ev1886.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.dormedor.ev1886.MainActivity;
import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.charge.ChargeCardActivity;
import com.dormedor.ev1886.charge.ChargeListActivity;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.msg.MessageActivity;
import com.dormedor.ev1886.testsupport.AppTest;

/** J28-J29: the user centre, its menu, and the user info screens. */
public class UserCenterTest extends AppTest {
	/**
	 * Kept by userTab() so that later steps can check the tab host and whether MainActivity
	 * finishes.
	 */
	private MainActivity main;

	/** Logs in, opens the user tab as the tab bar does and waits for the account to show. */
	private UserCenterActivity userTab() throws Exception {
		login();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.setCurrentTabNavi();
		main.findViewById(R.id.ll_main_usr).performClick();
		UserCenterActivity uc = (UserCenterActivity) main.getLocalActivityManager().getCurrentActivity();
		waitFor("balance and avatar", () -> "100.00".equals(text(uc, R.id.txt_account_balance)) && photoWidth(uc) == 8);
		return uc;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the avatar bitmap's width, or -1 while the image is not a BitmapDrawable, so waits
	 * can tell a loaded photo from a placeholder.
	 */
	private static int photoWidth(Activity a) {
		Object d = ((ImageView) a.findViewById(R.id.img_usr_photo)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
	}

	/**
	 * Clicks the menu row at position and returns the Intent it started, or null when the entry
	 * opens a dialog instead.
	 */
	private static Intent menu(UserCenterActivity uc, int position) {
		((ListView) uc.findViewById(R.id.lvw_UserMenuList)).performItemClick(null, position, position);
		return shadowOf(uc).getNextStartedActivity();
	}

	/**
	 * Waits until the newest AlertDialog is showing, then clicks the button and idles the main
	 * looper so the click's handler has run.
	 */
	private static void clickDialog(int button) {
		waitFor("a dialog", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing();
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitForFinish(Activity a) {
		waitFor(a.getClass().getSimpleName() + " finishing", () -> a.isFinishing());
	}

	/** J28: the user tab shows balance, name and avatar, and every menu entry does its work, logout and quit included. */
	@Test
	public void j28UserCentreMenu() throws Exception {
		UserCenterActivity uc = userTab();
		assertEquals("张三", text(uc, R.id.txt_login_name));
		assertEquals(DepositActivity.class.getName(), menu(uc, 1).getComponent().getClassName());
		assertEquals(DepositListActivity.class.getName(), menu(uc, 2).getComponent().getClassName());
		assertEquals(ChargeCardActivity.class.getName(), menu(uc, 3).getComponent().getClassName());
		assertEquals(ChargeListActivity.class.getName(), menu(uc, 5).getComponent().getClassName());
		assertEquals(MessageActivity.class.getName(), menu(uc, 6).getComponent().getClassName());
		assertEquals(Intent.ACTION_SENDTO, menu(uc, 8).getAction());
		menu(uc, 9);
		// The about entry shows the version in its message. The dialog is dismissed so the next
		// latest-dialog lookup finds the update prompt.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("版本：1.0"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		menu(uc, 10);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Confirming the update starts a view of the APK under the server root.
		assertEquals(AppHelper.HTTPRUL + "download/ev1886-1.1.0.apk", nextStarted(uc).getDataString());

		menu(uc, 12);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Logout switches MainActivity to the map tab, clears UserId and stores isLogout as "1".
		waitFor("map tab", () -> "navi".equals(main.getTabHost().getCurrentTabTag()));
		assertEquals("", AppHelper.UserId);
		assertEquals("1", MainApplication.getSharedPreferences("configPreference").getString("isLogout", ""));

		menu(uc, 13);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Quit finishes MainActivity and empties the application's mList.
		assertTrue(main.isFinishing());
		assertTrue(MainApplication.getInstance().mList.isEmpty());
	}

	/** J29: user info from the user centre shows app/userInfo, edits the address, and a new photo shows back in the user centre. */
	@Test
	public void j29UserInfoAddressAndPhoto() throws Exception {
		UserCenterActivity uc = userTab();
		uc.modiUserInfo(null);
		Intent request = nextStarted(uc);
		UserInfoActivity info = (UserInfoActivity) launch(request);
		// The phone field is filled from the server's user info, so it marks the load as done.
		waitFor("user info", () -> USER.equals(text(info, R.id.user_info_phone)));
		assertEquals("北京市东城区东长安街1号", text(info, R.id.user_info_addr));

		info.updAddr(null);
		Intent edit = nextStarted(info);
		ModiUserInfoActivity modi = (ModiUserInfoActivity) launch(edit);
		assertEquals("北京市东城区东长安街1号", text(modi, R.id.txt_modi_content));
		((EditText) modi.findViewById(R.id.txt_modi_content)).setText("北京市海淀区中关村大街1号");
		modi.saveInfo(null);
		waitForFinish(modi);
		// The address is asserted right after the result is handed back, with no wait.
		shadowOf(info).receiveResult(edit, shadowOf(modi).getResultCode(), shadowOf(modi).getResultIntent());
		assertEquals("北京市海淀区中关村大街1号", text(info, R.id.user_info_addr));

		info.findViewById(R.id.img_usr_photo).performClick();
		clickDialog(DialogInterface.BUTTON_NEGATIVE); // 相册
		Intent pick = nextStarted(info);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Returning a picked image makes the screen start a crop for that same Uri.
		shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = nextStarted(info);
		assertEquals(picked, crop.getData());
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		// The crop result carries the bitmap in the data extra. The screen saves it under ev1886
		// in external storage as a .jpg named with 32 hex digits and uploads it, and the test
		// waits for both the name and the file.
		shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitFor("uploaded photo saved", () -> {
			String name = ReflectionHelpers.getField(info, "fileName");
			return name.matches("[0-9a-f]{32}\\.jpg")
					&& new File(Environment.getExternalStorageDirectory(), "ev1886/" + name).exists();
		});
		info.backBtn(null);
		// backBtn sets a result whose fileName extra names the new photo, and the server's balance
		// reply must carry a uri ending in that name.
		String fileName = shadowOf(info).getResultIntent().getStringExtra("fileName");
		JSONObject balance = new JSONObject(WebHepler.postData(AppHelper.HTTPRUL + "a/app/usr/account/balance", null).ResponseText);
		assertTrue(balance.getString("uri").endsWith("/" + fileName));

		// Passing the info screen's result to the user centre must replace its avatar with the
		// 150-pixel crop.
		shadowOf(uc).receiveResult(request, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
		assertEquals(150, photoWidth(uc));
	}

	/** J28/J29: with no avatar folder to be made, the user centre still shows the account, and a new photo says it is not saved. */
	@Test
	public void noAvatarFolder() throws Exception {
		// Pointing external storage below a regular file makes every directory creation there
		// fail.
		File blocker = File.createTempFile("ev1886", null); // a file where the storage folder should be
		blocker.deleteOnExit();
		ShadowEnvironment.setExternalStorageDirectory(new File(blocker, "sd").toPath());
		UserCenterActivity uc = userCenter();
		waitFor("balance", () -> "100.00".equals(text(uc, R.id.txt_account_balance)));
		// The user centre still loads the balance, and it reports the storage failure with a
		// toast.
		assertEquals("无法创建SD卡目录,图片无法保存", ShadowToast.getTextOfLatestToast());
		// Cleared so that the later wait sees the toast from the photo save, not this one.
		ShadowToast.reset();

		UserInfoActivity info = launch(UserInfoActivity.class, new Intent().putExtra("fileName", ""));
		info.startPhotoZoom(Uri.parse("content://media/external/images/media/7"));
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		// With no folder the cropped bitmap cannot be saved, and the same toast is shown again.
		shadowOf(info).receiveResult(nextStarted(info), Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitFor("toast", () -> "无法创建SD卡目录,图片无法保存".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** J29: a crop that returns no bitmap leaves the photo as it was. */
	@Test
	public void cropWithoutBitmapKeepsPhoto() throws Exception {
		login();
		UserInfoActivity info = launch(UserInfoActivity.class, new Intent().putExtra("fileName", ""));
		int before = photoWidth(info);
		info.startPhotoZoom(Uri.parse("content://media/external/images/media/7"));
		// A result with extras but no data bitmap must leave both the photo and fileName
		// untouched.
		shadowOf(info).receiveResult(nextStarted(info), Activity.RESULT_OK, new Intent().putExtra("outputX", 150));
		assertEquals(before, photoWidth(info));
		assertEquals("", ReflectionHelpers.getField(info, "fileName"));
	}

	/** J29: ModiPwdActivity refuses a new password that differs from its confirmation; a matching one is changed and saved for auto-login. */
	@Test
	public void modiPwdRefusesMismatchThenChanges() throws Exception {
		login();
		ModiPwdActivity modi = launch(ModiPwdActivity.class, new Intent());
		((EditText) modi.findViewById(R.id.user_oldpwd)).setText(PASSWORD);
		((EditText) modi.findViewById(R.id.user_newpwd)).setText("abc123");
		((EditText) modi.findViewById(R.id.user_confirm)).setText("abc124");
		modi.findViewById(R.id.btn_modi_pwd).performClick();
		// The mismatch is caught before any request, and the old password still logs in.
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		assertFalse(modi.isFinishing());
		login(USER, PASSWORD);

		((EditText) modi.findViewById(R.id.user_confirm)).setText("abc123");
		modi.findViewById(R.id.btn_modi_pwd).performClick();
		waitForFinish(modi);
		// The changed password is stored in UserPw, and the next login must use it.
		assertEquals("abc123", MainApplication.getSharedPreferences("configPreference").getString("UserPw", ""));
		login(USER, "abc123");
	}
}
