package com.dormedor.ev1886;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.dormedor.ev1886.map.MapNaviActivity;
import com.dormedor.ev1886.testsupport.AppTest;

/** J1: the launcher starts with the map tab, with MainApplication set up before it. */
public class StartTest extends AppTest {

	@Test
	public void mainActivityOpensOnTheMapTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainApplication app = MainApplication.getInstance();
		assertSame(app, main.getApplication());
		assertTrue(app.mBMapManager != null);
		assertEquals(2, main.getTabHost().getTabWidget().getTabCount());
		assertEquals("navi", main.getTabHost().getCurrentTabTag());
		assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof MapNaviActivity);
		assertTrue(app.mList.contains(main));
		System.out.println("MainActivity started in Robolectric: tabs " + main.getTabHost().getCurrentTabTag()
				+ " (" + main.getLocalActivityManager().getCurrentActivity().getClass().getSimpleName() + ")");
	}
}
