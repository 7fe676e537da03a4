/*
 * Static helpers that Unity calls to show and schedule notifications. Immediate notifications go
 * through sendNotification, which builds a NotificationCompat notification on the channel named by
 * a string resource. Scheduled notifications build a broadcast PendingIntent to
 * LocalNotificationReceiver that carries the title, message, id and badge as extras, and hand it
 * to AlarmManager. The id serves as the request code, so the same id later replaces or cancels the
 * alarm. Most entry points read UnityPlayer.currentActivity and work on its UI thread, so they
 * need a current activity.
 */
package jp.nordaren.amber;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Iterator;

public class AmbPushNoticePlugin {
	/**
	 * These are names of string resources, resolved at run time through Utility, that hold the
	 * channel id and its user-visible name.
	 */
	private static final String RES_KEY_NOTICE_CHANNEL_ID = "amb_notice_channel_id";
	private static final String RES_KEY_NOTICE_CHANNEL_NAME = "amb_notice_channel_name";

	public static void cancelAllNotification() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
				// Removes every notification this app is showing and leaves scheduled alarms in
				// place.
				notificationManager.cancelAll();	
			}
		});
	}
	
	public static void cancelLocalNotification(final int id) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Android matches PendingIntents by request code and intent target while ignoring
				// extras, so rebuilding one with null texts and the same id finds the one
				// scheduled earlier.
				PendingIntent pendingIntent = getLocalPendingIntent(null, null, id, 0);
				if (pendingIntent == null)
					return;
				AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
				// The PendingIntent is cancelled as well as the alarm, so it no longer exists in
				// the system after this call.
				pendingIntent.cancel();
			}
		});
	}
	
	public static void clearLocalNotification(final int id) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NotificationManager notificationManager = (NotificationManager)UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
				// Hides a notification already shown with this id. A pending alarm for the same id
				// is not affected.
				notificationManager.cancel(id);
			}
		});
	}
	
	public static void createChannel() {
		// The public variant needs a current activity only to reach the application context.
		if (UnityPlayer.currentActivity == null) {
			android.util.Log.e("amber", "curentActivity is null");
			return;
		}
		
		createChannel(UnityPlayer.currentActivity.getApplicationContext());
	}
	
	private static void createChannel(Context context) {
		android.util.Log.i("amber", "createChannel:");
		if (context == null)
		{
			return;
		}
		// Notification channels exist only from Android 8.0 (API 26). Earlier versions post
		// notifications without a channel.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			return;
		}
		NotificationManager NM = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (NM != null) {
			String id = Utility.getResourceString(context, RES_KEY_NOTICE_CHANNEL_ID, "default");
			String name = Utility.getResourceString(context, RES_KEY_NOTICE_CHANNEL_NAME, "string");
			// Creating a channel whose id already exists does not duplicate it, so this can run
			// before every notification.
			NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
			NM.createNotificationChannel(channel);
			android.util.Log.i("amber", String.format("createChannel: %s, %s", id, name));
		}
	}

	public static String getAppVersion() {

		Context context = UnityPlayer.currentActivity.getApplicationContext();

		String appVersion;
		PackageInfo packageInfo;

		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The failure is rethrown unchecked, so a caller gets an exception rather than a null
			// version name.
			throw new RuntimeException("package not found : " + e);
		}

		return appVersion;
	}
	
	private static Bitmap getBitmapFromUrl(final String url) {
		Bitmap imageBmp = null;
		HttpURLConnection con = null;
		try {
			// The download runs on the calling thread. Any exception returns null, and so does
			// data that BitmapFactory cannot decode; in both cases the notification goes out
			// without a picture. The connection is released either way.
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setDoInput(true);
			con.connect();
			InputStream input = con.getInputStream();
			imageBmp = BitmapFactory.decodeStream(input);
			input.close();
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (con != null) con.disconnect();
		}
		return imageBmp;
	}
	
	private static PendingIntent getLocalPendingIntent(final String title, final String msg, final int id, final int badge) {
		Context context = UnityPlayer.currentActivity.getApplicationContext();

		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		Utility.putIntentExtraString(intent, context, "amb_notice_title_tag", title);
		Utility.putIntentExtraString(intent, context, "amb_notice_msg_tag", msg );
		Utility.putIntentExtraString(intent, context, "amb_notice_id_tag", Integer.toString(id));
		if (badge > 0)	Utility.putIntentExtraString(intent, context, "amb_notice_badge_tag", Integer.toString(badge));
		PendingIntent pendingIntent = null;
		// From Android 12 (API 31) a PendingIntent must state its mutability. FLAG_UPDATE_CURRENT
		// replaces the extras of an existing intent with the same id, so rescheduling an id also
		// updates its text.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);		
		}
		return pendingIntent;
	}

	public static void sendNotification(Context context, int id, String title, String message, String ticker, int badge, int iconId, String imageUrl) {
		android.util.Log.i("amber", String.format("AmbPushNoticePlugin:sendNotification: %d, %s, %s, %s, %d, %d, %s", id, title, message, ticker, badge, iconId, imageUrl));
		// Tapping the notification opens UnityPlayerActivity unless a string resource names
		// another class that can be loaded. getIdentifier returns 0 when the resource is absent,
		// and an unknown class name keeps the default.
		Class<?> overrideActivityClass = UnityPlayerActivity.class;
		// リソースファイルから上書きするアクティビティクラス名の取得を試みる
		int overrideActivityClassnameId = context.getResources().getIdentifier("amb_notice_override_activity_classname", "string", context.getPackageName());
		if (overrideActivityClassnameId != 0) {
			try {
				String overrideActivityClassnameStr = context.getResources().getString(overrideActivityClassnameId);
				overrideActivityClass = Class.forName(overrideActivityClassnameStr);
			} catch (ClassNotFoundException e) {
				// クラスが存在しないときのエラー処理
				e.printStackTrace();
			}
		}
		PendingIntent pendingIntent = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Request code 0 is used for every notification, so all notifications share one
			// content PendingIntent to the same activity.
			pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, overrideActivityClass), PendingIntent.FLAG_MUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, overrideActivityClass), 0);
		}
		
		PackageManager pkgMgr = context.getPackageManager();
		ApplicationInfo appInfo = null;
		try {
			appInfo = pkgMgr.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}

		String channelId = Utility.getResourceString(context, RES_KEY_NOTICE_CHANNEL_ID, "default");
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setContentIntent(pendingIntent);	//Intent設定
		// A null or empty ticker falls back to the message text.
		if (ticker != null && !ticker.isEmpty()) {
			builder.setTicker(ticker);		//ステータスバーの文言 nullなら後述のcontentTextと同じ
		} else {	
			builder.setTicker(message);	
		}		
		builder.setSmallIcon(iconId);									//ステータスバーとナビゲーションに表示されるアイコン
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			// The large icon is decoded from the app's icon resource. If BitmapFactory returns
			// null, for example for a vector or adaptive icon, no large icon is set.
			Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), appInfo.icon);		
			if (largeIcon != null) {
				builder.setLargeIcon(largeIcon);									//通知ドロワーに表示されるアイコン
			}
		}
		// An empty title shows the app's label instead.
		if (title != null && !title.isEmpty())
			builder.setContentTitle(title);
		else
			builder.setContentTitle(appInfo.loadLabel(pkgMgr).toString());
		//通知ドロワーに表示される詳細説明
		builder.setContentText(message);						
		//ランチャーアイコンに付加される数字
		builder.setNumber(badge);   										
		// 通知が発行された時間
		builder.setWhen(System.currentTimeMillis());   					
		// 通知時の音・バイブ・ライト デフォルト設定はDefaults.ALL(全部乗せ)
		builder.setDefaults(Notification.DEFAULT_ALL);
		// ユーザがタッチした時に通知が消えるように設定
		builder.setAutoCancel(true);
		builder.setPriority(Notification.PRIORITY_HIGH);
		NotificationManager nManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (id == 0) {
			// Math.random() returns a value in [0, 1), so an id of 0 becomes a random id from 1 to
			// 10000. For example, 0.42317 gives 4231 + 1 = 4232.
			id = (int)(Math.random() * 10000.f) + 1;
		}

		if(imageUrl != null && !imageUrl.isEmpty()){
			Bitmap bitmap = getBitmapFromUrl(imageUrl);
			if(bitmap != null){
				// The constructor attaches the style to builder, so build() below shows the
				// picture without a separate setStyle call.
				NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
				bigPictureStyle.bigPicture(bitmap);
			}
		}

		// The channel is created just before posting, so the notification has a channel even if
		// createChannel was never called from Unity.
		createChannel(context);
		nManager.notify(id, builder.build());    							 //Notificationを発行
		android.util.Log.i("amber", String.format("AmbPushNoticePlugin:sendNotification_end: %s", channelId));
	}
	
	public static void sendNotification(Context context, int id, String title, String message, String ticker, int badge, String imageUrl) {
		// The icon is found by resolving the amb_notice_icon_name string resource to a drawable
		// name and then to that drawable's resource id.
		sendNotification(context, id, title, message, ticker, badge, Utility.getResourceId(context, Utility.getResourceString(context, "amb_notice_icon_name", null), "drawable", 0), imageUrl);
	}
	
	public static void sendNotification(final Context context, final Bundle extras) {
		// Keys are looked up through string resource names, the same way getLocalPendingIntent
		// writes its extras with putIntentExtraString.
		String title	 	= Utility.getExtraString(extras, context, "amb_notice_title_tag");
		String message 		= Utility.getExtraString(extras, context, "amb_notice_msg_tag");
		String ticker 		= Utility.getExtraString(extras, context, "amb_notice_ticker_tag");
		int id 				= Utility.getExtraInt(extras, context, "amb_notice_id_tag");
		int badge 			= Utility.getExtraInt(extras, context, "amb_notice_badge_tag");
		// With no message, the value under whichever key the bundle iterates first is used. A
		// non-string value there gives a null message.
		if (message.isEmpty()) {
			Iterator it = extras.keySet().iterator();
			if( it.hasNext() ) {
				message = extras.getString( (String)it.next() );
			}
		}
		// A null image URL means no picture is downloaded on this path.
		sendNotification(context, id, title, message, ticker, badge, null);
	}
	
	public static void showDateNotification(final String title, final String msg, final int year, final int month, final int day, final int hour, final int minute, final int id, final int badge) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PendingIntent pendingIntent = getLocalPendingIntent(title, msg, id, badge);
				Calendar calendar = Calendar.getInstance();
				// month is 1-based while Calendar months are 0-based, so month 12 maps to
				// December. Seconds are set to zero.
				calendar.set(year, month - 1, day, hour, minute, 0);
				AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
				try {
					// RTC_WAKEUP uses wall-clock time and wakes the device. A time that has
					// already passed fires right away.
					alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				} catch(Exception e) {
					android.util.Log.i("amber", e.getMessage());
				}
				
			}
		});
	}
	
	public static void showLocalNotification(final String title, final String msg, final int delay, final int id, final int badge){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PendingIntent pendingIntent = getLocalPendingIntent(title, msg, id, badge);

				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				// delay is in seconds from now. For example, 3600 fires an hour later.
				calendar.add(Calendar.SECOND, delay);
				AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
				try {
					alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				} catch(Exception e) {
					android.util.Log.i("amber", e.getMessage());
				}
			}
		});
	}
		
	public static void showDailyNotification(final String title, final String msg, final int hour, final int minute, final int id, final int badge) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PendingIntent pendingIntent = getLocalPendingIntent(title, msg, id, badge);
				Calendar nowCalendar = Calendar.getInstance();
				nowCalendar.setTimeInMillis(System.currentTimeMillis());
				long now = nowCalendar.getTimeInMillis();
				// Starts from today's date at hour:minute:00.
				Calendar updateCal = Calendar.getInstance();
				updateCal.set(Calendar.HOUR_OF_DAY, hour);
				updateCal.set(Calendar.MINUTE, minute);
				updateCal.set(Calendar.SECOND, 0);

				long updateTime = updateCal.getTimeInMillis();
				// Rolls forward one day while that time is already past. For example, at 21:00
				// with hour 8 the first alarm is tomorrow at 08:00, while hour 22 keeps today at
				// 22:00.
				while (updateTime < now){
					updateCal.add(Calendar.DAY_OF_MONTH, 1);
					updateTime = updateCal.getTimeInMillis();
				}
				AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
				try {
					// INTERVAL_DAY is 24 hours, so the alarm then repeats daily at the same time.
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, updateCal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
				} catch(Exception e) {
					android.util.Log.i("amber", e.getMessage());
				}
			}
		});
	}
}
