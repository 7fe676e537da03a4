/*
 * Hosts an Android WebView for a Unity game object and reports its events back to Unity through
 * UnitySendMessage. Init must run first. It builds and configures the view on the UI thread,
 * passes it to the base class through SetView, and registers a layout listener that reports
 * keyboard visibility. The loading, key and script methods all post to the UI thread and use the
 * m_web_view field that Init's runnable fills. OnDestroy clears that field and the listener, while
 * cookie removal and keyboard closing never touch the view.
 */
package jp.nordaren.amber;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import util001.framework.init.CA;

public class AmbWebViewPlugin extends AmbPlatformViewPlugin {


	// インスタンス変数
	private WebView m_web_view;
	/**
	 * Kept so that a later Init or OnDestroy can unregister the same listener from the decor
	 * view's observer.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener m_layout_listener;

	public AmbWebViewPlugin() {

	}

	/**
	 * 初期化
	 * 
	 * 使用するメンバ変数:
	 *  m_web_view
	 * 
	 * @param game_object
	 * @param long_click_disable
	 * @param address_link_disable
	 * @param user_agent
	 */
	public void Init(final String game_object, final boolean long_click_disable, final boolean address_link_disable,
			final String user_agent) {

		// アクティビティを取得
		final Activity activity = UnityPlayer.currentActivity;

		// The view is created inside a posted runnable, so it may not exist yet when Init returns;
		// the keyboard listener below is registered on the calling thread straight away.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				m_web_view = new WebView(activity);
				// Starts as GONE, so it takes no layout space until it is made visible.
				m_web_view.setVisibility(View.GONE);
				m_web_view.setFocusable(true);
				m_web_view.setFocusableInTouchMode(true);

				// WebViewをビューとして設定する
				AmbWebViewPlugin.this.SetView(m_web_view);
					
				// Page console output goes to logcat under the tag Webview, and returning true
				// marks each message as handled.
				m_web_view.setWebChromeClient(new WebChromeClient() {
					@Override
					public boolean onConsoleMessage(ConsoleMessage cm) {
						Log.d("Webview", cm.message());
						return true;
					}

				});					
				
				m_web_view.setWebViewClient(new WebViewClient() {
					@Override
					public void onLoadResource(WebView view, String url) {

						// リソース読み込みの都度、自動リンク検出を無効にするメタタグを挿入する
						if (address_link_disable && !url.toUpperCase().startsWith("JAVASCRIPT:")) {
							// While address_link_disable is set, each resource load appends
							// another format-detection meta tag to the first head element, so
							// phone numbers, addresses and emails are not turned into links. URLs
							// starting with javascript: in any letter case are skipped.
							view.loadUrl("javascript:"
									+ "var mblock=document.createElement('meta');"
									+ "mblock.name='format-detection';"
									+ "mblock.content='telephone=no,address=no,email=no';"
									+ "document.getElementsByTagName('head')[0].appendChild(mblock);");
						}
					}

					// Turns the activity's indeterminate progress indicator off and sends
					// OnDidFinishLoad with the finished URL; onPageStarted turns the indicator on.
					@Override
					public void onPageFinished(WebView view, String url) {
						System.out.println("called onPageFinished : " + url);
						super.onPageFinished(view, url);

						// プログレスの非表示
						activity.setProgressBarIndeterminateVisibility(false);

						// Unity側に知らせる
						UnityPlayer.UnitySendMessage(game_object, "OnDidFinishLoad", url);

					}

					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						System.out.println("called onPageStarted : " + url);
						super.onPageStarted(view, url, favicon);

						// プログレスの表示
						activity.setProgressBarIndeterminateVisibility(true);

					}


					@Override
					public void onReceivedError(WebView view,
							int errorCode, String description, String failingUrl) {
						System.out.println("called onReceivedError");

					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {

						System.out.println("called shouldOverrideUrlLoading : " + url);

						// 通常のリンク
						if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")
								|| url.startsWith("javascript:")) {

							System.out.println("called OnShouldStartLoad");

							// 起動をUnity側に問い合わせる
							UnityPlayer.UnitySendMessage(game_object, "OnShouldStartLoad", url);

							// WebViewコンポーネント自身で読み込む
							return false;
						}

						// フックURL
						if (url.startsWith(CA.TB)) {
							System.out.println("called OnHookLoadRequest");

							// フックURLの問い合わせ
							String hook_url = url.substring(6);
							// Unity gets the URL with its first six characters removed, and
							// returning true stops the WebView from loading it.
							UnityPlayer.UnitySendMessage(game_object, "OnHookLoadRequest", hook_url);
							return true;
						}

						// その他のスキームは外部アプリで開く（開けるアプリがなければ何もしない）
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// If no app can handle the scheme, the exception is swallowed and the link
						// does nothing.
						try {
							view.getContext().startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}

						// WebViewコンポーネント自身では起動の処理をしない
						return true;

					}

				});

				// Page scripts can reach an AmbWebViewPluginInterface built with game_object
				// through the global name Unity.
				m_web_view.addJavascriptInterface(new AmbWebViewPluginInterface(game_object), "Unity");

				if (long_click_disable) {

					// 長押しで選択するのを無効にする
					m_web_view.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// Consuming the long click stops the default text selection from
							// starting.
							return true;
						}
					});
				}

				// WebSettings 設定
				WebSettings settings = m_web_view.getSettings();

				// ズーム機能を無効にする
				settings.setSupportZoom(false);

				// JavaScriptの有効化
				settings.setJavaScriptEnabled(true);

				// ファイルURLからのユニバーサルアクセスを許可しない
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					Log.i("AmbWebViewPlugin", "Build.VERSION.SDK_INT = " + android.os.Build.VERSION.SDK_INT);
					// Applied only from API 16, where this setting exists, so scripts in file
					// pages cannot read content from other origins.
					settings.setAllowUniversalAccessFromFileURLs(false);
				}

				// 処理を優先させる
				settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

				// キャッシュを利用しない
				settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

				// Web SQL data goes to the app-private databases directory that getDir returns,
				// creating it if absent.
				String dir = m_web_view.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();
				// データベースとDOMストレージを有効にする
				settings.setDatabaseEnabled(true);
				settings.setDomStorageEnabled(true);
				settings.setDatabasePath(dir);
				
				// ユーザーエージェントの指定
				if (user_agent != null) {
					// The CA.AA value and the caller's string are appended to the default agent,
					// and a null user_agent keeps the default unchanged.
					settings.setUserAgentString(settings.getUserAgentString()
							+ CA.AA +
							user_agent);
				}
			}
		});

		// キーボードの表示状態を監視してUnity側に知らせる
		final View activityRootView = activity.getWindow().getDecorView().getRootView();
		// Removing the previous listener first stops repeated Init calls from stacking listeners
		// that would each send messages.
		activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(m_layout_listener);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(m_layout_listener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				Rect rectangle = new Rect();

				// 表示領域を取得
				activityRootView.getWindowVisibleDisplayFrame(rectangle);
				int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();

				// キーボードと思われるサイズを算出
				int diff = (activityRootView.getRootView().getHeight() - (rectangle.bottom - rectangle.top));

				if (diff > screenHeight / 3) {

					// キーボードを表示
					UnityPlayer.UnitySendMessage(game_object, "SetKeyboardVisible", "true");

				} else {

					// キーボードを非表示
					UnityPlayer.UnitySendMessage(game_object, "SetKeyboardVisible", "false");

				}
			}
		});

	}

	/**
	 * URLを読み込む
	 * 
	 * 使用するメンバ変数:
	 *  m_web_view
	 * 
	 * @param url
	 */
	public void LoadURL(final String url) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Relies on Init having run first, since Init's runnable sets m_web_view and both
				// runnables go through the same UI thread. After OnDestroy the field is null.
				m_web_view.loadUrl(url);
			}
		});
	}

	/**
	 * URLを読み込む（POSTのみ）
	 * 
	 * @param url
	 * @param param
	 */
	public void LoadURL(final String url, final String param) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {

				// データ送信
				m_web_view.postUrl(url, param.getBytes());
			}
		});
	}

	/**
	 * 自動解放
	 * 
	 * 使用するメンバ変数:
	 *  m_web_view
	 */
	@Override
	public void OnDestroy() {
		super.OnDestroy();

		// 参照の解放
		m_web_view = null;
		// Unregisters the keyboard listener so that no more SetKeyboardVisible messages reach
		// Unity after destruction.
		UnityPlayer.currentActivity.getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(m_layout_listener);
	}

	/**
	 * キーを入力する
	 * 
	 * 使用するメンバ変数:
	 * m_web_view
	 * 
	 * @param keyCode
	 */
	public void PushKeyEvent(final int keyCode) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Sends one ACTION_MULTIPLE event for keyCode straight to the view, with no
				// separate down and up events.
				m_web_view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_MULTIPLE, keyCode));
			}
		});
	}

	/**
	 * キー入力（文字列）をする
	 *
	 * @param event_name
	 */
	public void PushStrKeyEvent(final String event_name) {

		// アクティビティを取得する
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			public void run() {

				// This constructor builds an ACTION_MULTIPLE event with KEYCODE_UNKNOWN that
				// carries event_name as its characters, which is how a typed string is delivered.
				m_web_view.dispatchKeyEvent(new KeyEvent(System.currentTimeMillis(), event_name, 0, 0));
			}
		});
	}
	
	/**
	 * Javascriptを評価する
	 * 
	 * @param javascript
	 */
	public void EvaluateJS(final String javascript) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The script runs in the current page by being loaded as a javascript: URL, and no
				// result comes back.
				m_web_view.loadUrl("javascript:" + javascript);
			}
		});
	}	
	
	/**
	 * すべてのCOOKIEを削除する
	 * 
	 * 使用するメンバ変数 なし
	 */
	@SuppressWarnings("deprecation")
	public void removeAllCookies() {

		// Runs on the calling thread, not the UI thread. From API 22, removal is asynchronous with
		// no callback, and flush writes the cookie store to disk.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookies(null);
			cookieManager.flush();

		} else {
			// 旧APIではCookieSyncManager経由で削除する
			
			CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(UnityPlayer.currentActivity);
			// Older devices go through CookieSyncManager: syncing starts, all cookies and session
			// cookies are cleared, then syncing stops and one sync is forced.
			cookieSyncMngr.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncMngr.stopSync();
			cookieSyncMngr.sync();
		}

	}	

	/**
	 * キーボードを閉じる
	 * 
	 * 使用するメンバ変数なし
	 */
	public void CloseKeyboard() {

		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			public void run() {

				InputMethodManager inputMethodMngr = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);

				View view = activity.getCurrentFocus();

				// currentFocusが取得できないことがあるため、次のifでチェック
				if (view != null) {
					// HIDE_NOT_ALWAYS hides the keyboard unless it was shown with SHOW_FORCED.
					inputMethodMngr.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}

			}
		});

	}	
		
};
