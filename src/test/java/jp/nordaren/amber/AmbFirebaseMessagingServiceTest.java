/*
 * Calls onMessageReceived directly with data messages and reads the shadow NotificationManager to
 * see which are posted. Three cases are covered: no current game activity, a running game with the
 * switch off, and the switch turned on.
 */
package jp.nordaren.amber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmbFirebaseMessagingServiceTest {

	/**
	 * The "id" entry is used as the notification id, so each call below is looked up by its own
	 * number.
	 */
	private static RemoteMessage message(String id) {
		return new RemoteMessage.Builder("sender").addData("title", "Sale").addData("body", "Today only").addData("id", id).build();
	}

	@Test
	public void aDataMessageIsPostedWithoutACurrentGameOrWhenEnabled() {
		AmbFirebaseMessagingService service = Robolectric.setupService(AmbFirebaseMessagingService.class);
		NotificationManager notificationManager = service.getSystemService(NotificationManager.class);

		UnityPlayer.currentActivity = null;
		service.onMessageReceived(message("42"));
		Notification notification = shadowOf(notificationManager).getNotification(42);
		assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Today only", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Building the activity sets UnityPlayer.currentActivity, so the game now counts as
		// running and message 43 is not posted.
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		service.onMessageReceived(message("43"));
		assertNull(shadowOf(notificationManager).getNotification(43));

		AmbFirebaseMessagingService.setEnabled(true);
		try {
			service.onMessageReceived(message("44"));
		} finally {
			AmbFirebaseMessagingService.setEnabled(false);
		}
		assertNotNull(shadowOf(notificationManager).getNotification(44));
	}
}
