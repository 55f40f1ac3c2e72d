/*
 * Tests the push flow that MainActivity starts. Once a client id arrives, it is bound on the
 * server as an alias, but only for a logged-in user. A JSON message payload is saved to ln_cs_msg
 * and posted as a notification whose tap opens MessageActivity. A payload that is not JSON is
 * still acknowledged, but nothing is saved or shown.
 */
package com.dormedor.ev1886.msg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import com.dormedor.ev1886.MainActivity;
import com.dormedor.ev1886.common.AppHelper;
import com.dormedor.ev1886.testsupport.AppTest;
import com.igexin.sdk.PushManager;

/** J33: the push service MainActivity starts hands its client id and messages to BroadCast. */
public class PushTest extends AppTest {

	private static List<Notification> notifications() {
		// Reads every notification the app posted, through the notification manager's Robolectric
		// shadow.
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	@Test
	public void j33ClientIdBindsAliasAndMessageIsNotifiedAndStored() throws Exception {
		login();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the client id is set and the server holds that same id under the alias
		// getui_1.
		waitFor("alias bound", () -> !AppHelper.ClientId.isEmpty()
				&& AppHelper.ClientId.equals(server.aliases().get("getui_1")));

		PushManager.getInstance().pushMessage(main,
				"{\"id\":\"p1\",\"content\":\"充电已完成\",\"mtime\":\"2024-06-01 10:00:00\"}");
		// Runs the handling that the push posted to the main looper before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("充电已完成"), MessageTest.stored());
		assertEquals(1, notifications().size());
		assertEquals("充电已完成", notifications().get(0).tickerText.toString());

		// The notification's content intent is launched the way a tap would launch it, and the
		// pushed message must show up in the list.
		MessageActivity msgs = (MessageActivity) launch(shadowOf(notifications().get(0).contentIntent).getSavedIntent());
		waitFor("pushed message listed", () -> MessageTest.listed(msgs).contains("充电已完成"));
	}

	@Test
	public void payloadThatIsNotJsonStoresNothingAndPostsNothing() {
		int receipts = PushManager.getInstance().getFeedbackMessages().size();
		PushManager.getInstance().pushMessage(context(), "充电已完成");
		shadowOf(Looper.getMainLooper()).idle();
		// The feedback count rises by exactly one, so the payload is acknowledged even though it
		// is dropped.
		assertEquals(receipts + 1, PushManager.getInstance().getFeedbackMessages().size());
		assertTrue(MessageTest.stored().isEmpty());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void aliasIsBoundOnlyWhenLoggedIn() throws Exception {
		// Logged out, this MainActivity gets a client id but must bind no alias.
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("client id", () -> !AppHelper.ClientId.isEmpty());
		login();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor("alias bound", () -> !server.aliases().isEmpty());
		// Exactly one alias after logging in shows that the logged-out start bound nothing, and
		// that the second start bound the id it already had.
		assertEquals(Collections.singletonMap("getui_1", AppHelper.ClientId), server.aliases());
	}
}
