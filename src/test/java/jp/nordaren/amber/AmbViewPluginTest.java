/*
 * Exercises AmbButtonViewPlugin and AmbWebViewPlugin on a Robolectric activity. The plugins post
 * their view work to the main looper, so each test idles it before inspecting a view, and all
 * views share one FrameLayout laid over the activity's content. What the game receives is read
 * back from the log lines UnityPlayer.UnitySendMessage writes under the tag "Unity". Since
 * Robolectric's web view has no page, recordPage wraps its provider to capture posts and key
 * events.
 */
package jp.nordaren.amber;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewProvider;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import util001.framework.init.CA;

@RunWith(RobolectricTestRunner.class)
public class AmbViewPluginTest {

	private UnityPlayerActivity activity;

	@Before
	public void startGame() {
		// m_layout is static and would still hold the previous test's layout, so it is reset
		// before the new activity starts.
		AmbPlatformViewPlugin.m_layout = null;
		activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
	}

	private static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	// the messages that UnityPlayer.UnitySendMessage has passed to the game
	private static String lastSent() {
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("Unity");
		// Gives null when nothing has been sent yet.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1).msg;
	}

	private static int shownPixel(ImageButton button) {
		// Pixel (1,0) is the second pixel of the 2x1 textures, the one the tests vary (red, blue,
		// green); pixel 0 is black in all of them.
		return ((BitmapDrawable) button.getDrawable()).getBitmap().getPixel(1, 0);
	}

	// Robolectric's web view has no page: this one records the posts and key events it is given
	private static List<Object> recordPage(WebView web) {
		List<Object> given = new ArrayList<>();
		// mProvider is the WebView's private delegate; wrapping it lets the test see calls that
		// never reach Robolectric's shadow.
		WebViewProvider provider = ReflectionHelpers.getField(web, "mProvider");
		WebViewProvider.ViewDelegate view = provider.getViewDelegate();
		// The delegate proxy records each KeyEvent handed to dispatchKeyEvent, then forwards every
		// call to the real delegate.
		Object recordingView = Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] { WebViewProvider.ViewDelegate.class }, (proxy, method, args) -> {
			if (method.getName().equals("dispatchKeyEvent"))
				given.add(args[0]);
			return method.invoke(view, args);
		});
		// The provider proxy hands out the recording delegate and records postUrl as "url body";
		// every call, postUrl included, still reaches the real provider.
		ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class<?>[] { WebViewProvider.class }, (proxy, method, args) -> {
			if (method.getName().equals("getViewDelegate"))
				return recordingView;
			if (method.getName().equals("postUrl"))
				given.add(args[0] + " " + new String((byte[]) args[1]));
			return method.invoke(provider, args);
		}));
		return given;
	}

	@Test
	public void viewsArePlacedInOneSharedLayoutOverTheContent() {
		AmbButtonViewPlugin first = new AmbButtonViewPlugin();
		// Two plugins show that the layout is shared rather than made per view.
		AmbButtonViewPlugin second = new AmbButtonViewPlugin();
		first.Init("First");
		second.Init("Second");
		idle();
		View view = first.m_plugin_view;
		FrameLayout layout = (FrameLayout) view.getParent();
		// The shared FrameLayout is added to android.R.id.content and fills it.
		assertSame(activity.findViewById(android.R.id.content), layout.getParent());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, layout.getLayoutParams().height);
		assertSame(layout, second.m_plugin_view.getParent());

		first.SetPosition(100, 50);
		first.SetSize(200, 80);
		first.SetVisibility(true);
		idle();
		// SetPosition is applied as translation, SetSize as the layout width and height.
		assertEquals(100f, view.getTranslationX(), 0f);
		assertEquals(50f, view.getTranslationY(), 0f);
		assertEquals(200, view.getLayoutParams().width);
		assertEquals(80, view.getLayoutParams().height);
		assertEquals(View.VISIBLE, view.getVisibility());
		first.SetVisibility(false);
		idle();
		// Hidden means GONE, not INVISIBLE, so a hidden view takes no layout space.
		assertEquals(View.GONE, view.getVisibility());

		first.MoveToFront();
		idle();
		// Index 1 is the last of the two children, the one drawn on top.
		assertEquals(1, layout.indexOfChild(view));
		first.Destroy();
		idle();
		assertEquals(-1, layout.indexOfChild(view));
		// Destroy removes this view but keeps the layout and the other plugin's view.
		assertEquals(1, layout.getChildCount());
	}

	@Test
	public void theImageButtonShowsItsTexturesAndSendsClicks() {
		AmbButtonViewPlugin plugin = new AmbButtonViewPlugin();
		// Each texture is a pixel array with its width and height; index 0 is the normal image and
		// 1 the pressed one, as the touch steps below show.
		plugin.SetTexture(0, new int[] { Color.BLACK, Color.RED }, 2, 1);
		plugin.SetTexture(1, new int[] { Color.BLACK, Color.BLUE }, 2, 1);
		plugin.SetTexture(2, new int[] { Color.BLACK, Color.GREEN }, 2, 1);
		plugin.Init("Button");
		idle();
		ImageButton button = (ImageButton) plugin.m_plugin_view;
		// Init leaves the view GONE until SetVisibility(true).
		assertEquals(View.GONE, button.getVisibility());
		Bitmap normal = ((BitmapDrawable) button.getDrawable()).getBitmap();
		assertEquals(Color.RED, shownPixel(button));

		plugin.SetVisibility(true);
		idle();
		// Touch down swaps to the pressed bitmap at once, without idling.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(Color.BLUE, shownPixel(button));
		Bitmap pressed = ((BitmapDrawable) button.getDrawable()).getBitmap();
		button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals(Color.RED, shownPixel(button));
		// The click message is only sent after release and is delivered through the main looper,
		// hence the idle before reading it.
		idle();
		assertEquals("Button.OnClick()", lastSent());

		plugin.Destroy();
		idle();
		// Destroy recycles both bitmaps it made, so neither may be used afterwards.
		assertTrue(normal.isRecycled());
		assertTrue(pressed.isRecycled());
	}

	@Test
	public void theWebViewLoadsAndReportsToTheGame() {
		// A plain WebView gives the default agent, to which the plugin appends CA.AA and the
		// game's agent.
		String defaultAgent = new WebView(activity).getSettings().getUserAgentString();
		AmbWebViewPlugin plugin = new AmbWebViewPlugin();
		plugin.Init("Web", false, false, "Game/1.0");
		idle();
		WebView web = (WebView) plugin.m_plugin_view;
		WebSettings settings = web.getSettings();
		assertTrue(settings.getJavaScriptEnabled());
		assertFalse(settings.supportZoom());
		assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
		assertTrue(settings.getDomStorageEnabled());
		assertFalse(settings.getAllowUniversalAccessFromFileURLs());
		assertEquals(defaultAgent + CA.AA + "Game/1.0", settings.getUserAgentString());

		plugin.LoadURL("https://example.com/");
		idle();
		assertEquals("https://example.com/", shadowOf(web).getLastLoadedUrl());
		// Recording starts after the first load, so the list holds only the post.
		List<Object> page = recordPage(web);
		plugin.LoadURL("https://example.com/form", "name=value");
		idle();
		// LoadURL with a second argument sends it as a POST body instead of loading the URL.
		assertEquals(List.of("https://example.com/form name=value"), page);
		plugin.EvaluateJS("start()");
		idle();
		// EvaluateJS runs the script by loading it as a javascript: URL.
		assertEquals("javascript:start()", shadowOf(web).getLastLoadedUrl());

		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, "https://example.com/");
		assertEquals("Web.OnDidFinishLoad(https://example.com/)", lastSent());
		// Ordinary URLs are reported as OnShouldStartLoad and left to the web view, which returns
		// false.
		assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/next"));
		assertEquals("Web.OnShouldStartLoad(https://example.com/next)", lastSent());
		// A URL starting with CA.TB is taken by the plugin: the prefix is cut off and the rest is
		// sent as OnHookLoadRequest.
		assertTrue(client.shouldOverrideUrlLoading(web, CA.TB + "shop?item=1"));
		assertEquals("Web.OnHookLoadRequest(shop?item=1)", lastSent());
		// Other schemes are handed to an ACTION_VIEW intent, and the web view does not load them.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@example.com"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("mailto:help@example.com", started.getDataString());
		// With this set, startActivity throws when no app resolves the intent, so the next line
		// checks that the plugin still returns true without throwing.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "nohandler:page"));	// no app for it: nothing opens

		((AmbWebViewPluginInterface) shadowOf(web).getJavascriptInterface("Unity")).call("hello");
		assertEquals("Web.OnCallFromJS(hello)", lastSent());
	}

	@Test
	public void keysReachTheWebViewAndTheKeyboardIsReported() {
		AmbWebViewPlugin plugin = new AmbWebViewPlugin();
		plugin.Init("Web", false, false, null);
		idle();
		WebView web = (WebView) plugin.m_plugin_view;
		List<Object> keys = recordPage(web);
		// One event carries a key code and the other a character string; both reach
		// dispatchKeyEvent only after the looper idles.
		plugin.PushKeyEvent(KeyEvent.KEYCODE_DEL);
		plugin.PushStrKeyEvent("abc");
		idle();
		assertEquals(2, keys.size());
		assertEquals(KeyEvent.KEYCODE_DEL, ((KeyEvent) keys.get(0)).getKeyCode());
		assertEquals("abc", ((KeyEvent) keys.get(1)).getCharacters());

		// A global layout pass makes the plugin report the keyboard's state; with no keyboard
		// shown it reports false.
		activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
		assertEquals("Web.SetKeyboardVisible(false)", lastSent());

		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.showSoftInput(web, 0);
		plugin.CloseKeyboard();
		idle();
		assertTrue(shadowOf(keyboard).isSoftInputVisible());	// no focused view: nothing to hide
		// Once the web view has focus, CloseKeyboard can hide the keyboard.
		shadowOf(activity).setCurrentFocus(web);
		plugin.CloseKeyboard();
		idle();
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void removeAllCookiesRemovesEveryCookie() {
		CookieManager cookies = CookieManager.getInstance();
		cookies.setCookie("https://example.com/", "session=1");
		assertNotNull(cookies.getCookie("https://example.com/"));
		// Clears the process-wide CookieManager, so cookies set outside any plugin are removed
		// too.
		new AmbWebViewPlugin().removeAllCookies();
		assertNull(cookies.getCookie("https://example.com/"));
	}
}
