/*
 * Groups empty Robolectric shadows that replace the framework's TabActivity, TabHost and TabSpec
 * shadows, plus one that answers false to every SDK-sandbox activity check. Each nested class
 * takes effect only when a test's shadow configuration names it.
 */
package com.dormedor.ev1886.testsupport;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabActivity/TabHost shadows never start a tab's Intent content; these empty
 * ones let the real TabHost and LocalActivityManager run MainActivity's tabs.
 */
public class TabShadows {

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SandboxAuthorityShadow {
		/**
		 * Returning false makes every started Intent count as an ordinary activity Intent, never
		 * an SDK-sandbox one.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
