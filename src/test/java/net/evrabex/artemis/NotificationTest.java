/*
 * Schedules, posts and opens the game's local notifications under Robolectric, then checks the
 * notification permission request and which schedule requests WorkManager accepts and cancels. The
 * helpers notifications() and scheduled() read what has been posted and what work is still
 * enqueued.
 */
package net.evrabex.artemis;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Engine.Activity.class, Engine.GLView.class, Engine.Store.class})
public class NotificationTest {
	// Re-read on each call, so the count reflects every notification posted or cancelled so far.
	static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	// Blocks on the WorkManager future and counts only ENQUEUED work under the tag, so work that
	// has already run or been cancelled is left out.
	static long scheduled() throws Exception {
		return WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosByTag("EvrabexJobTag").get()
				.stream().filter(work -> work.getState() == WorkInfo.State.ENQUEUED).count();
	}

	@Test
	public void scheduledNotificationIsPostedAndOpensTheGame() throws Exception {
		StartTest.launch().setNotificationIcon(android.R.drawable.star_on);
		MobiActivity.scheduleLocalNotification("daily", "Come back", "Your game waits", "A reward is ready", 1.5);
		// At most 100 rounds, each sleeping 50 ms of real time and advancing the main looper by
		// 500 ms, stopping once one notification exists; if none appears, get(0) below fails the
		// test.
		for (int i = 0; i < 100 && notifications().size() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		Notification posted = notifications().getAllNotifications().get(0);
		assertEquals("Come back", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your game waits", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("A reward is ready", posted.extras.getString(Notification.EXTRA_BIG_TEXT));
		assertEquals(android.R.drawable.star_on, posted.getSmallIcon().getResId());

		// Building the activity from the PendingIntent's saved intent reproduces a tap, which must
		// mark the launch with the id and dismiss the posted notification.
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		MobiActivity opened = Robolectric.buildActivity(MobiActivity.class, tap).setup().get();
		assertTrue(MobiActivity.isOpenedFromNotification());
		assertEquals("daily", MobiActivity.getOpenedFromNotificationID());
		assertEquals(0, notifications().size());
		opened.onStop();
		assertFalse(MobiActivity.isOpenedFromNotification());
	}

	@Test
	public void notificationPermissionIsAskedForWhenMissing() {
		MobiActivity game = StartTest.launch();
		assertFalse(MobiActivity.hasPermissionNotification());
		MobiActivity.askPermissionNotification();
		assertEquals(1, shadowOf(game).getLastRequestedPermission().requestCode);
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		assertTrue(MobiActivity.hasPermissionNotification());
	}

	@Test
	public void overlongTitleOrNoMessageIsSkippedAndClearCancelsTheRest() throws Exception {
		StartTest.launch();
		// A 256-character title and a missing message are each rejected and add no work; the 60
		// delay keeps the accepted one enqueued until the clear cancels it.
		MobiActivity.scheduleLocalNotification("a", "x".repeat(256), "text", null, 60);
		MobiActivity.scheduleLocalNotification("b", "title", null, null, 60);
		assertEquals(0, scheduled());
		MobiActivity.scheduleLocalNotification("c", "title", "text", null, 60);
		assertEquals(1, scheduled());
		MobiActivity.clearLocalNotifications();
		assertEquals(0, scheduled());
	}
}
