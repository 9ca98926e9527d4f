/*
 * exposes one javascript-callable action that hands an http or https url to another app. the
 * scheme is checked on the calling thread, then the work moves to the main thread, where the url
 * loaded in the webview must match the hub origin recorded by CyvavelConnectWebView before an
 * ACTION_VIEW intent is started.
 */
package com.cyvavel.connect;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/**
 * The one method page javascript can call on the host app.
 *
 * <p>only {@link #openInExternalBrowser(String)} carries {@link JavascriptInterface}, and it still
 * checks that the page calling it is the hub before it acts.
 */
public final class CyvavelConnectBridge
{
	/** pass to {@code WebView.addJavascriptInterface}. the page sees {@code window.CyvavelConnect}. */
	public static final String NAME = "CyvavelConnect";

	private static final String TAG = "CyvavelConnect";

	private final Activity activity;
	private final WebView  webView;


	/**
	 * package-private: CyvavelConnectWebView builds one per sheet, passing the activity that starts
	 * intents and the webview whose loaded url decides whether a call is honoured.
	 */
	CyvavelConnectBridge(Activity activity, WebView webView)
	{
		this.activity = activity;
		this.webView  = webView;
	}


	/** true only while the page loaded in the webview is on the hub's origin. */
	private boolean callerIsTrusted()
	{
		if (webView == null)
			return false;
		// once the sheet closes, teardown clears the stored hub origin, so this returns false for
		// every url.
		return CyvavelConnectWebView.isHubOrigin(webView.getUrl());
	}


	/**
	 * opens an http(s) url outside the app, in whatever handles it. refused for any other scheme,
	 * and refused when the page calling it is not the hub.
	 */
	@JavascriptInterface
	public void openInExternalBrowser(final String url)
	{
		if (url == null || url.isEmpty())
			return;

		final Uri target = Uri.parse(url);
		String scheme = target.getScheme();
		// the comparison ignores case, so an upper-case HTTPS url passes, while mailto:, intent:
		// or a url with no scheme stops here.
		if (scheme == null ||
			(
				!scheme.equalsIgnoreCase("http") &&
				!scheme.equalsIgnoreCase("https")))
		{
			Log.w(TAG, "openInExternalBrowser refused a non-http(s) url");
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override public void run() {
				// the webview's current url can only be read on the main thread.
				if (! callerIsTrusted())
				{
					Log.w(TAG, "openInExternalBrowser refused: the page calling it is not the hub");
					return;
				}
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, target);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
				}
				catch (Exception e)
				{
					Log.w(TAG, "openInExternalBrowser found nothing to handle the url");
				}
			}
		});
	}
}
