package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.web.JavaScriptInjector;
import com.dalnonex.android.touchtest.web.TTCustomWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps the WebViewClient of a web view of the app under test and loads the TouchTest scripts
 * into its pages.
 */
public class TTWebViewClientWrapper extends WebViewClient {

	/**
	 * The page script, a resource of the agent.
	 */
	private static final String SCRIPT_RESOURCE = "/com/dalnonex/android/touchtest/web/TouchTestLocator.js";

	private static volatile String scripts;

	private final WebViewClient client;

	/**
	 * Wraps the app's client (none: a plain WebViewClient).
	 */
	public TTWebViewClientWrapper(WebViewClient client) {
		this.client = client != null ? client : new WebViewClient();
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		return client.shouldOverrideUrlLoading(view, request);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		client.onPageStarted(view, url, favicon);
	}

	/**
	 * The app's client first, then the scripts go into the loaded page, and the web page load
	 * wait sees the load.
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		client.onPageFinished(view, url);
		loadScripts(view, false);
		TTAutomation.setWebPageLoad(true);
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
		client.onReceivedError(view, request, error);
	}

	/**
	 * A TTCustomWebView keeps track of the scale changes (to undo a zoom while typing).
	 */
	@Override
	public void onScaleChanged(WebView view, float oldScale, float newScale) {
		client.onScaleChanged(view, oldScale, newScale);
		if (view instanceof TTCustomWebView) {
			((TTCustomWebView) view).onScaleChanged(oldScale, newScale);
		}
	}

	/**
	 * Loads the TouchTest scripts into the web view's page. A page that has them already keeps
	 * them unless forced.
	 */
	public static void loadScripts(final WebView webView, boolean force) {
		if (scripts == null) {
			reloadJS();
		}
		final String script = (force ? "window.ttr_initialized=false;" : "") + scripts;
		TouchTestHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JavaScriptInjector.injectJavaScript(webView, script);
			}
		});
	}

	/**
	 * Reads the TouchTest scripts again.
	 */
	public static void reloadJS() {
		InputStream in = TTWebViewClientWrapper.class.getResourceAsStream(SCRIPT_RESOURCE);
		try {
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				text.write(buffer, 0, n);
			}
			in.close();
			scripts = text.toString("UTF-8");
		} catch (IOException e) {
			TTLog.log("Unable to read " + SCRIPT_RESOURCE, e);
		}
	}

	/**
	 * Loads the TouchTest scripts again into the element's web view.
	 */
	public static void reloadJSScripts(TTNativeWebViewElement webViewElement) {
		loadScripts(webViewElement.getView(), true);
	}
}
