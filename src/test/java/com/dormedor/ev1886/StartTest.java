/*
 * Starts MainActivity once under Robolectric and checks the application object, its activity list,
 * the two tabs and the activity each tab hosts.
 */
package com.dormedor.ev1886;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import com.dormedor.ev1886.map.MapNaviActivity;
import com.dormedor.ev1886.testsupport.AppTest;
import com.dormedor.ev1886.user.UserCenterActivity;

/** J1: the launcher starts on the map tab, with MainApplication set up before it; the user tab holds the user centre. */
public class StartTest extends AppTest {

	@Test
	public void mainActivityOpensWithItsTwoTabs() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainApplication app = MainApplication.getInstance();
		assertSame(app, main.getApplication());
		// MainApplication's setup has run before the activity, so its map manager exists.
		assertTrue(app.mBMapManager != null);
		assertTrue(app.mList.contains(main));
		assertEquals(2, main.getTabHost().getTabWidget().getTabCount());
		assertEquals("navi", main.getTabHost().getCurrentTabTag());
		Activity navi = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(navi instanceof MapNaviActivity);

		// Switching by tag creates the user centre inside the tab host.
		main.getTabHost().setCurrentTabByTag("usr");
		Activity usr = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(usr instanceof UserCenterActivity);
		// Nobody is logged in, so the user centre's balance request is refused by the server.
		waitFor("balance refused", () -> ShadowToast.getTextOfLatestToast() != null);
		// The tab choice is static, so it is put back on the map tab for later tests.
		MainActivity.setCurrentTabNavi();
		System.out.println("MainActivity started in Robolectric: tab navi -> " + navi.getClass().getName()
				+ ", tab usr -> " + usr.getClass().getName());
	}
}
