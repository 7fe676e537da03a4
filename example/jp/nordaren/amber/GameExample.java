/*
 * Plays a Unity game's part: Android (Robolectric) starts the app from the manifest, then the
 * game's scripts call the plugins as a game would. It prints what the game object receives
 * through UnityPlayer.UnitySendMessage and what Android holds. Run: mvn -B test -Pexample
 */
package jp.nordaren.amber;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import util001.framework.init.CA;

@RunWith(RobolectricTestRunner.class)
public class GameExample {

	@Test
	public void play() throws Exception {
		UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		System.out.println("app: " + RuntimeEnvironment.getApplication().getClass().getName()
				+ ", current activity: " + UnityPlayer.currentActivity.getClass().getName());

		// a button with a normal and a pressed texture, shown, then pressed and released
		AmbButtonViewPlugin button = new AmbButtonViewPlugin();
		button.SetTexture(0, new int[] { 0xFF808080, 0xFF808080 }, 2, 1);
		button.SetTexture(1, new int[] { 0xFF404040, 0xFF404040 }, 2, 1);
		button.Init("StartButton");
		button.SetSize(200, 80);
		button.SetPosition(60, 300);
		button.SetVisibility(true);
		shadowOf(getMainLooper()).idle();
		View view = button.m_plugin_view;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 10, 10, 0));
		shadowOf(getMainLooper()).idle();

		// a web view that loads a page; Robolectric loads nothing, so the page's callbacks are made here
		AmbWebViewPlugin web = new AmbWebViewPlugin();
		web.Init("WebView", true, true, "Game/1.0");
		web.LoadURL("https://example.com/news");
		shadowOf(getMainLooper()).idle();
		WebView webView = (WebView) web.m_plugin_view;
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(webView, CA.TB + "shop?item=7");

		// an immediate notification, and a local one scheduled, fired and cancelled
		AmbPushNoticePlugin.sendNotification(activity, 1, "Welcome", "Your reward is ready", null, 0, null);
		AmbPushNoticePlugin.showLocalNotification("Stamina", "Your stamina is full", 600, 2, 1);
		AlarmManager alarmManager = activity.getSystemService(AlarmManager.class);
		ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
		System.out.println("alarm set: in " + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000 + " s");
		shadowOf(alarmManager).fireAlarm(alarm);
		shadowOf(getMainLooper()).idle();
		AmbPushNoticePlugin.showLocalNotification("Stamina", "Your stamina is full", 600, 2, 1);
		AmbPushNoticePlugin.cancelLocalNotification(2);
		System.out.println("alarms after cancel: " + shadowOf(alarmManager).getScheduledAlarms().size());

		System.out.println("the game received:");
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			System.out.println("  " + item.msg);
		System.out.println("notifications posted:");
		for (StatusBarNotification shown : activity.getSystemService(NotificationManager.class).getActiveNotifications()) {
			Notification notification = shown.getNotification();
			System.out.println("  #" + shown.getId() + " " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " (badge " + notification.number + ")");
		}
	}
}
