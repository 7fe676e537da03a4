/*
 * Exercises AmbPushNoticePlugin against Robolectric's NotificationManager and AlarmManager.
 * Immediate notifications are posted at once, while local, date and daily ones become alarms whose
 * broadcast reaches LocalNotificationReceiver. Each test first starts a player activity, which
 * becomes UnityPlayer.currentActivity for the static calls that take no context; createChannel, as
 * the last test shows, does nothing without it.
 */
package jp.nordaren.amber;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import com.example.mylibrary.R;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AmbPushNoticePluginTest {

	private UnityPlayerActivity activity;
	private NotificationManager notificationManager;
	private AlarmManager alarmManager;

	@Before
	public void startGame() {
		// setup() runs onCreate, which sets UnityPlayer.currentActivity.
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		notificationManager = activity.getSystemService(NotificationManager.class);
		alarmManager = activity.getSystemService(AlarmManager.class);
	}

	/**
	 * Gives null when no notification with that id is active, which the cancel test relies on.
	 */
	private Notification posted(int id) {
		return shadowOf(notificationManager).getNotification(id);
	}

	@Test
	public void sendNotificationPostsTheGivenContentOnTheChannel() {
		// Arguments in order: id 7, title, text, ticker, badge number 3, and no image URL.
		AmbPushNoticePlugin.sendNotification(activity, 7, "Title", "Text", "Ticker", 3, null);

		Notification notification = posted(7);
		assertEquals("amb_notice", notification.getChannelId());
		assertEquals(R.drawable.notice_icon, notification.getSmallIcon().getResId());
		assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Ticker", notification.tickerText.toString());
		assertEquals(3, notification.number);
	}

	@Test
	public void anEmptyTitleGivesTheLabelAndIdZeroARandomId() {
		// Both defaults are taken here: an empty title falls back to the app's label and id 0 is
		// replaced by a number from 1 to 10000, so the test finds the notification through
		// getActiveNotifications instead of by id.
		AmbPushNoticePlugin.sendNotification(activity, 0, "", "Text", null, 0, null);

		StatusBarNotification[] shown = notificationManager.getActiveNotifications();
		assertEquals(1, shown.length);
		assertTrue(shown[0].getId() >= 1 && shown[0].getId() <= 10000);
		Notification notification = shown[0].getNotification();
		assertEquals("Amber", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// With a null ticker the text is used as the ticker.
		assertEquals("Text", notification.tickerText.toString());
	}

	@Test
	public void anImageUrlGivesABigPictureAndOneThatFailsNone() throws Exception {
		// The served image is the library's own icon read by a relative path, so the test must run
		// with the module directory as working directory.
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/notice_icon.png"));
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server on
		// this machine; the second 0 asks for the default backlog.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/picture.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			String site = "http://127.0.0.1:" + server.getAddress().getPort();
			// The download has to finish inside these calls, because the server is stopped right
			// after them.
			AmbPushNoticePlugin.sendNotification(activity, 1, "Title", "Text", null, 0, site + "/picture.png");
			// No context serves /missing.png, so the server answers 404 and notification 2 must
			// still be posted, only without a picture.
			AmbPushNoticePlugin.sendNotification(activity, 2, "Title", "Text", null, 0, site + "/missing.png");
		} finally {
			server.stop(0);
		}

		// EXTRA_TEMPLATE holds the name of the style class, which shows whether BigPictureStyle
		// was applied.
		String bigPicture = Notification.BigPictureStyle.class.getName();
		assertEquals(bigPicture, posted(1).extras.getString(Notification.EXTRA_TEMPLATE));
		assertNotEquals(bigPicture, posted(2).extras.getString(Notification.EXTRA_TEMPLATE));
	}

	@Test
	public void aLocalNotificationIsPostedByTheReceiverWhenItsAlarmFires() {
		long now = System.currentTimeMillis();
		// Arguments: title, text, a delay of 60 seconds, id 5 and badge number 2.
		AmbPushNoticePlugin.showLocalNotification("Later", "Message", 60, 5, 2);

		ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The window runs from the time before the call plus 60000 ms to the time after it plus
		// 60000 ms, so a clock tick during the call cannot fail the test.
		assertTrue(alarm.getTriggerAtMs() >= now + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

		// Firing delivers the broadcast to LocalNotificationReceiver on the main looper; idle()
		// runs it, and notification 5 is built from the intent's extras.
		shadowOf(alarmManager).fireAlarm(alarm);
		shadowOf(getMainLooper()).idle();
		Notification notification = posted(5);
		assertEquals("Later", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Message", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(2, notification.number);
	}

	@Test
	public void dateAndDailyNotificationsAreSetForTheirTime() {
		// The month is counted from 1 here: 12 must match Calendar.DECEMBER below.
		AmbPushNoticePlugin.showDateNotification("Date", "Message", 2030, 12, 24, 8, 30, 8, 0);
		Calendar date = Calendar.getInstance();
		date.set(2030, Calendar.DECEMBER, 24, 8, 30, 0);
		// Compared in whole seconds, because getInstance() keeps the current milliseconds that
		// set() does not clear.
		assertEquals(date.getTimeInMillis() / 1000, shadowOf(alarmManager).getNextScheduledAlarm().getTriggerAtMs() / 1000);

		// an hour:minute that has passed today is set for tomorrow
		Calendar past = Calendar.getInstance();
		// One minute back: at 10:15 the test asks for 10:14, which has already passed today.
		past.add(Calendar.MINUTE, -1);
		long now = System.currentTimeMillis();
		AmbPushNoticePlugin.showDailyNotification("Daily", "Message", past.get(Calendar.HOUR_OF_DAY), past.get(Calendar.MINUTE), 9, 0);
		ScheduledAlarm daily = shadowOf(alarmManager).getNextScheduledAlarm();
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(daily.getTriggerAtMs());
		assertEquals(past.get(Calendar.HOUR_OF_DAY), next.get(Calendar.HOUR_OF_DAY));
		assertEquals(past.get(Calendar.MINUTE), next.get(Calendar.MINUTE));
		// The trigger must fall within the next 24 hours; tomorrow's 10:14 is about 23 h 59 min
		// away, while today's would lie before now.
		assertTrue(daily.getTriggerAtMs() > now && daily.getTriggerAtMs() <= now + 86400000);
		// 86400000 ms is one day, the repeat interval of a daily alarm.
		assertEquals(86400000, daily.getIntervalMs());
	}

	@Test
	public void cancelRemovesTheAlarmAndClearRemovesShownNotifications() {
		AmbPushNoticePlugin.showLocalNotification("Later", "Message", 60, 5, 0);
		// Cancelling with the same id 5 removes the pending alarm, so none are left.
		AmbPushNoticePlugin.cancelLocalNotification(5);
		assertTrue(shadowOf(alarmManager).getScheduledAlarms().isEmpty());

		AmbPushNoticePlugin.sendNotification(activity, 1, "One", "Text", null, 0, null);
		AmbPushNoticePlugin.sendNotification(activity, 2, "Two", "Text", null, 0, null);
		// Removes only shown notification 1; notification 2 stays active until
		// cancelAllNotification.
		AmbPushNoticePlugin.clearLocalNotification(1);
		assertNull(posted(1));
		assertEquals(1, notificationManager.getActiveNotifications().length);
		AmbPushNoticePlugin.cancelAllNotification();
		assertEquals(0, notificationManager.getActiveNotifications().length);
	}

	@Test
	public void createChannelNeedsACurrentActivityAndGetAppVersionReadsTheManifest() {
		// With no current activity createChannel has no context, so the channel stays absent.
		UnityPlayer.currentActivity = null;
		AmbPushNoticePlugin.createChannel();
		assertNull(notificationManager.getNotificationChannel("amb_notice"));

		UnityPlayer.currentActivity = activity;
		AmbPushNoticePlugin.createChannel();
		assertEquals("Notices", notificationManager.getNotificationChannel("amb_notice").getName().toString());
		// The version name declared in the manifest under test.
		assertEquals("6.3.0", AmbPushNoticePlugin.getAppVersion());
	}
}
