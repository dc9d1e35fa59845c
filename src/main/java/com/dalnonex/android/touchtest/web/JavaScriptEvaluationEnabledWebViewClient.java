package com.dalnonex.android.touchtest.web;

import android.webkit.WebViewClient;

/**
 * A WebViewClient that is told of the page's answers to script evaluations.
 */
public class JavaScriptEvaluationEnabledWebViewClient extends WebViewClient {

	/**
	 * The page's answer to the script evaluated in the view of that id.
	 */
	public void didFinishEvaluation(String viewId, String script, String result) {
		throw new UnsupportedOperationException("Web views: the JS bridge, the injected script, hybrid and web actions");
	}
}
