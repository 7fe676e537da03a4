/*
 * Stand-in for the Unity engine's UnityPlayer, which is not served: only the members this library
 * calls. UnityPlayerActivity sets currentActivity when it is created, and UnitySendMessage logs
 * the call under the tag "Unity", so a run shows what the game object would receive.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity = null;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
	}
}
