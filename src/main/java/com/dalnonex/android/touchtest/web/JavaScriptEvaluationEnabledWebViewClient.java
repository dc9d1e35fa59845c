package com.dalnonex.android.touchtest.web;

import android.webkit.WebViewClient;

/**
 * A WebViewClient that is told of the page's answers to script evaluations.
 */
public class JavaScriptEvaluationEnabledWebViewClient extends WebViewClient {

	/**
	 * The page's answer to the script evaluated in the view of that id, after the view has taken
	 * it. Like WebViewClient's own callbacks it does nothing here: the app's client overrides it.
	 */
	public void didFinishEvaluation(String viewId, String script, String result) {
	}
}
