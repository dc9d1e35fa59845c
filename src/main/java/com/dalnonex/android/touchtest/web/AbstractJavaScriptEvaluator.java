/*
 * Exposes didFinishEvaluation to page JavaScript through the @JavascriptInterface annotation and
 * forwards each call unchanged to the subclass's proxyDidFinishEvaluation, returning whatever it
 * returns.
 */
package com.dalnonex.android.touchtest.web;

import android.webkit.JavascriptInterface;

public abstract class AbstractJavaScriptEvaluator {
	public abstract String proxyDidFinishEvaluation(String viewId, String script,
			String result);

	@JavascriptInterface
	public String didFinishEvaluation(String viewId, String script,
			String result) {
		return proxyDidFinishEvaluation(viewId, script, result);
	}
}
