/*
 * Receives the broadcast of an alarm that AmbPushNoticePlugin scheduled through
 * getLocalPendingIntent, and posts the notification described by the intent's extras.
 */
package jp.nordaren.amber;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AmbPushNoticePlugin.sendNotification(context, intent.getExtras());
	}
}
