/*
 * Turns incoming Firebase data messages into system notifications through AmbPushNoticePlugin.
 * This happens only when no Unity activity is current or the static enabled flag has been set with
 * setEnabled. Each field is found by taking a string resource name, resolving it through
 * Utility.getResourceString to the real payload key, and reading that key from the message data.
 */
package jp.nordaren.amber;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class AmbFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The flag is shared by every instance and is false by default, so a current Unity activity
     * suppresses these notifications until setEnabled(true) is called.
     */
    private static boolean enabled = false;

    // Keyに該当する文字列から数値を取得
    private static int getRemoteMessageInt(final Context context, Map<String, String> data, final String Key) {
        final String Msg = getRemoteMessageString(context, data, Key);
        if (Msg.isEmpty())
            return 0;
        int value = 0;
        try {
            // The string found under the resolved key is parsed. A number that fails to parse
            // yields 0.
            value = Integer.parseInt(Msg);
        } catch (Exception e) {

        }
        return value;
    }

    private static String getRemoteMessageString(final Context context, Map<String, String> data, final String Key) {
        // Every failure path (null input, a missing resource, an absent key) returns an empty
        // string rather than null.
        if (context == null || data == null)
            return "";
        final String dataKey = Utility.getResourceString(context, Key, null);
        if (dataKey == null)
            return "";
        if (data.containsKey(dataKey))
            return data.get(dataKey);
        return "";
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        AmbFirebaseMessagingService.enabled = enabled;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        if (UnityPlayer.currentActivity == null || isEnabled()) {
            Context context = getApplicationContext();
            PackageManager pkgMgr = context.getPackageManager();
            ApplicationInfo appInfo = null;
            try {
                appInfo = pkgMgr.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }
            Map<String, String> data = remoteMessage.getData();
            String appName = appInfo.loadLabel(pkgMgr).toString();
            int icon = appInfo.icon;
            String title = getRemoteMessageString(context, data, "amb_notice_fcm_title_tag");
            String body = getRemoteMessageString(context, data, "amb_notice_fcm_body_tag");
            int id = getRemoteMessageInt(context, data, "amb_notice_fcm_icon_tag");
            String image = getRemoteMessageString(context, data, "amb_notice_fcm_image_url_tag");
            // This is the id passed on. A result of 0 makes sendNotification pick a random id from
            // 1 to 10000.
            id = getRemoteMessageInt(context, data, "amb_notice_fcm_id_tag");
            // No ticker is given, so the ticker falls back to the body text, and a badge of 0 is
            // passed.
            AmbPushNoticePlugin.sendNotification(context, id, title, body, null, 0, image);
        }
    }
}
