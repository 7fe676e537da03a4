/*
 * The object AmbWebViewPlugin adds to the page as JavaScript's "Unity". A page's Unity.call(message)
 * sends the message to the game object as OnCallFromJS.
 */
package jp.nordaren.amber;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

public class AmbWebViewPluginInterface {

	private final String m_game_object;

	public AmbWebViewPluginInterface(final String game_object) {
		m_game_object = game_object;
	}

	@JavascriptInterface
	public void call(String message) {
		UnityPlayer.UnitySendMessage(m_game_object, "OnCallFromJS", message);
	}
}
