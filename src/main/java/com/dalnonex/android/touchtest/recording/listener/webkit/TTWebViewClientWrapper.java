package com.dalnonex.android.touchtest.recording.listener.webkit;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;

/**
 * Wraps the WebViewClient of a web view of the app under test and loads the TouchTest scripts
 * into its pages.
 */
public class TTWebViewClientWrapper extends WebViewClient {

	/**
	 * Loads the TouchTest scripts into the web view's page.
	 */
	public static void loadScripts(WebView webView, boolean force) {
		throw new UnsupportedOperationException("Web views: the JS bridge, the injected script, hybrid and web actions");
	}

	/**
	 * Reads the TouchTest scripts again.
	 */
	public static void reloadJS() {
		throw new UnsupportedOperationException("Web views: the JS bridge, the injected script, hybrid and web actions");
	}

	/**
	 * Loads the TouchTest scripts again into the element's web view.
	 */
	public static void reloadJSScripts(TTNativeWebViewElement webViewElement) {
		throw new UnsupportedOperationException("Web views: the JS bridge, the injected script, hybrid and web actions");
	}
}
