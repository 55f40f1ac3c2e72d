/*
 * Base class for every Robolectric job test here. Before each test it starts a new StandInServer,
 * points AppHelper.HTTPRUL at it and clears the static login and client state. After the test it
 * stops the server. The helpers drive the main looper while worker threads answer, wait for
 * started intents and launch them by hand, log in the same way the app does, and open the user
 * centre and its menu.
 */
package com.dormedor.ev1886.testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.dormedor.ev1886.MainActivity;
import com.dormedor.ev1886.MainApplication;
import com.dormedor.ev1886.R;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.common.WebHelperResponse;
import com.dormedor.ev1886.common.WebHepler;
import com.dormedor.ev1886.user.UserCenterActivity;

import standin.server.StandInServer;

/**
 * Base of the job tests: a fresh stand-in server on a free port of 127.0.0.1 for each test, the
 * app pointed at it, and nobody logged in.
 */
@RunWith(EvRunner.class)
public abstract class AppTest {
	/**
	 * The server accepts these credentials; login() and the automatic-login test both use them.
	 */
	public static final String USER = "13800138000", PASSWORD = "123456";
	protected StandInServer server;

	@Before
	public void startServer() {
		// Port 0 asks for any free port; getPort then reports the port actually used.
		server = StandInServer.start(0);
		// Every request the app builds from HTTPRUL now goes to this server.
		AppHelper.HTTPRUL = "http://127.0.0.1:" + server.getPort() + "/";
		// These static fields outlive a test within the same JVM, so each test resets them to
		// start logged out and with no client id.
		AppHelper.UserId = "";
		AppHelper.UserName = "";
		AppHelper.ClientId = "";
		MainApplication.getInstance().mList.clear();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds; the app's worker threads post to it. */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		// The deadline is 15 s of real time. Each pass moves the looper 50 ms of simulated time,
		// then sleeps 20 ms so worker threads can run.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!condition.call()) {
				// assertTrue throws an AssertionError, which is not an Exception. The timeout
				// message therefore escapes the catch below unwrapped.
				assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// An exception thrown by the condition itself is wrapped with the name of the thing
			// being waited for.
			throw new AssertionError(what, e);
		}
		// A last idle runs anything posted by the work that made the condition true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the action and waits for the worker threads it starts, without running the main looper:
	 * their messages stay queued.
	 */
	protected static void joinWorkers(Runnable action) throws InterruptedException {
		// Snapshot of the live threads, so only threads started by the action are joined.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		action.run();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only new threads with the default "Thread-" name prefix are joined, each for up to
			// 15 s. The main looper is never run here.
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(15000);
			}
		}
	}

	/** Waits for the activity to start another screen and returns that intent. */
	protected static Intent nextStarted(final Activity activity) {
		waitFor("a started activity", new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent queued; getNextStartedActivity below removes it, so the
				// next call waits for a new one.
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		return shadowOf(activity).getNextStartedActivity();
	}

	protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume, so it is on screen when
		// returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Launches the screen an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	protected static Activity launch(Intent intent) throws ClassNotFoundException {
		// Needs an explicit component. getComponent is null for an implicit intent, and this line
		// would then throw.
		return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/** Logs in on app/login as LoginActivity does, so the session cookie is WebHepler's. */
	protected static void login(String user, String password) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("username", user));
		params.add(new BasicNameValuePair("password", password));
		WebHelperResponse r = WebHepler.postSSLData(AppHelper.HTTPRUL + "app/login", params);
		// The id and login name come from the reply's data object. A reply without them throws a
		// JSONException and fails the test.
		JSONObject data = new JSONObject(r.ResponseText).getJSONObject("data");
		AppHelper.UserId = data.getString("id");
		AppHelper.UserName = data.getString("loginName");
	}

	protected static void login() throws Exception {
		login(USER, PASSWORD);
	}

	/** The user centre as the app opens it: logged in, MainActivity's user tab. */
	protected static UserCenterActivity userCenter() throws Exception {
		login();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.setCurrentTabNavi(); // the current tab is static: a new MainActivity starts on the map
		main.findViewById(R.id.ll_main_usr).performClick();
		// The tab loads inside the LocalActivityManager, so the helper waits until its current
		// activity is the user centre.
		waitFor("user tab", () -> main.getLocalActivityManager().getCurrentActivity() instanceof UserCenterActivity);
		return (UserCenterActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the user centre's menu row with this menuid; returns the intent it started. */
	protected static Intent menu(UserCenterActivity center, String menuid) {
		ListView lv = (ListView) center.findViewById(R.id.lvw_UserMenuList);
		for (int i = 0; i < lv.getCount(); i++) {
			if (menuid.equals(((Map<?, ?>) lv.getItemAtPosition(i)).get("menuid"))) {
				// The item is clicked with both position and id set to i; the intent it starts is
				// then returned. If no row has this menuid, the AssertionError below is thrown.
				lv.performItemClick(null, i, i);
				return nextStarted(center);
			}
		}
		throw new AssertionError("no menu " + menuid);
	}
}
