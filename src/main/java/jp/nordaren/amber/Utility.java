/*
 * Reads and writes Intent extras whose keys are held in string resources that are looked up by
 * name. A resource name goes through getResourceId and getResourceString to become the extra key,
 * which getExtraString, getExtraInt and putIntentExtraString then use on a Bundle or Intent. A
 * missing context or resource gives an empty, zero, null or default result, but parsing or an
 * invalid id can still throw.
 */
package jp.nordaren.amber;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

public class Utility {

	/**
	 * リソース名をもとに、extrasから対応する値を整数として取り出す。
	 * 値が無い、または空の場合は0を返す。
	 *
	 * @param extras
	 * @param context
	 * @param res_name
	 * @return
	 */
	public static int getExtraInt(Bundle extras, Context context, String res_name) {
		// Example: if resource res_name holds user_id and extras map user_id to 42, the result is
		// 42. A non-numeric value makes parseInt throw NumberFormatException.
		String value = getExtraString(extras, context, res_name);
		// getExtraString returns null when the Bundle lacks the key, so both null and empty map to
		// 0.
		if (value != null && !value.isEmpty()) {
			return Integer.parseInt(value);
		} else {
			return 0;
		}
	}


	/**
	 * リソース名をもとに、extrasから対応する値を取り出す。
	 *
	 * @param extras
	 * @param context
	 * @param res_name
	 * @return
	 */
	public static String getExtraString(Bundle extras, Context context, String res_name) {

		// The empty start value is what a null extras or context, or a missing or empty resource,
		// returns.
		String value = "";

		if (extras == null || context == null) {
		} else {
			String name = getResourceString(context, res_name, null);
			if (name == null || name.isEmpty()) {
			} else {
				// The resolved resource text is used as the Bundle key, and getString gives null
				// when that key is absent.
				value = extras.getString(name);
			}
		}
		return value;
	}

	public static int getResourceId(Context context, String name, String resType, int defaultId) {

		if (context == null) {
			Log.e("amber", "context is null");
			// A null context yields 0, not defaultId.
			return 0;
		}

		Resources resource = context.getResources();
		// getIdentifier returns 0 when no resource matches, which selects defaultId.
		int id = resource.getIdentifier(name, resType, context.getPackageName());

		if (id != 0) {
			return id;
		} else {
			return defaultId;
		}

	}

	/**
	 * リソースの文字列を取得する
	 *
	 * @param context
	 * @param id
	 * @return
	 */
	public static String getResourceString(Context context, int id) {
		if (context == null) {
			Log.e("amber", "context is null");
			return null;
		}
		// An id with no string resource makes getString throw Resources.NotFoundException.
		return context.getResources().getString(id);
	}

	/**
	 * リソース名をもとに文字列を取得する。
	 *
	 * @param context
	 * @param name
	 * @param defaultValue
	 * @return リソースが見つからなかった場合、defaultValueを返す
	 */
	public static String getResourceString(Context context, String name, String defaultValue) {

		// A fallback id of 0 lets the id != 0 test tell a found resource from a missing one.
		int id = getResourceId(context, name, "string", 0);
		if (id != 0) {
			return getResourceString(context, id);
		} else {
			return defaultValue;
		}
	}

	/**
	 * intentに、リソース名に対応するキーで値を設定する
	 *
	 * @param intent
	 * @param context
	 * @param name
	 * @param value
	 */
	public static void putIntentExtraString(Intent intent, Context context, String name, String value) {

		if (intent == null || context == null) {
		} else {
			String resourceName = getResourceString(context, name, null);
			if (resourceName == null || resourceName.isEmpty()) {

				// Nothing is put when the key resource is missing or empty, and a null intent or
				// context is ignored without logging.
				Log.i("amber", String.format("not found res_name, or empty:%s", name));

			} else {
				intent.putExtra(resourceName, value);
			}
		}
	}


}
