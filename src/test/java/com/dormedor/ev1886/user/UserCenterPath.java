package com.dormedor.ev1886.user;

import android.content.Intent;
import android.widget.ListView;

import java.util.Map;

import org.robolectric.Robolectric;

import com.dormedor.ev1886.MainActivity;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.testsupport.AppTest;

/** The way into the user centre the app takes: logged in, MainActivity's user tab. */
abstract class UserCenterPath extends AppTest {

	protected static UserCenterActivity userCenter() throws Exception {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.setCurrentTabNavi(); // the current tab is static: a new MainActivity starts on the map
		main.findViewById(R.id.ll_main_usr).performClick();
		waitFor("user tab", () -> main.getLocalActivityManager().getCurrentActivity() instanceof UserCenterActivity);
		return (UserCenterActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the user centre's menu row with this menuid; returns the intent it started. */
	protected static Intent menu(UserCenterActivity center, String menuid) {
		ListView lv = (ListView) center.findViewById(R.id.lvw_UserMenuList);
		for (int i = 0; i < lv.getCount(); i++) {
			if (menuid.equals(((Map<?, ?>) lv.getItemAtPosition(i)).get("menuid"))) {
				lv.performItemClick(null, i, i);
				return nextStarted(center);
			}
		}
		throw new AssertionError("no menu " + menuid);
	}
}
