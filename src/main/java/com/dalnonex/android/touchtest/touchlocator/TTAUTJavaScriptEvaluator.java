package com.dalnonex.android.touchtest.touchlocator;

import android.webkit.WebView;

import com.dalnonex.android.touchtest.web.AbstractTTWJavaScriptEvaluator;

/**
 * The JS bridge to the web views of the app under test: evaluates script in a WebView on its UI
 * thread and waits, with a timeout, for the page's answer through didFinishEvaluation.
 */
public class TTAUTJavaScriptEvaluator extends AbstractTTWJavaScriptEvaluator {

	private static final TTAUTJavaScriptEvaluator INSTANCE = new TTAUTJavaScriptEvaluator();

	private TTAUTJavaScriptEvaluator() {
	}

	public static TTAUTJavaScriptEvaluator getInstance() {
		return INSTANCE;
	}

	/**
	 * The page's answer to an evaluation.
	 */
	@Override
	public String proxyDidFinishEvaluation(String viewId, String script, String result) {
		throw new UnsupportedOperationException("Web views: the JS bridge, the injected script, hybrid and web actions");
	}

	/**
	 * Evaluates the script in the web view; the page's answer, or null on timeout.
	 */
	public String execute(WebView webView, String script) {
		throw new UnsupportedOperationException("Web views: the JS bridge, the injected script, hybrid and web actions");
	}

	/**
	 * The value of a JavaScript expression in the web view, as text.
	 */
	public String getValue(WebView webView, String expression) {
		throw new UnsupportedOperationException("Web views: the JS bridge, the injected script, hybrid and web actions");
	}

	/**
	 * Sends an action ({"name", "data": {"params"}}) to the injected script.
	 */
	public void performAction(WebView webView, String actionJson) {
		throw new UnsupportedOperationException("Web views: the JS bridge, the injected script, hybrid and web actions");
	}

	/**
	 * Sends an output command ({"command", "params"}) to the injected script; its reply.
	 */
	public String getOutput(WebView webView, String outputJson) {
		throw new UnsupportedOperationException("Web views: the JS bridge, the injected script, hybrid and web actions");
	}

	/**
	 * Sets the value of the input that the locator finds (value URL-encoded).
	 */
	public void setInputValue(WebView webView, String locator, String encodedValue) {
		throw new UnsupportedOperationException("Web views: the JS bridge, the injected script, hybrid and web actions");
	}

	/**
	 * Clicks the element that the locator finds through JavaScript.
	 */
	public void performWebClickUsingJavaScript(WebView webView, String locator) {
		throw new UnsupportedOperationException("Web views: the JS bridge, the injected script, hybrid and web actions");
	}
}
