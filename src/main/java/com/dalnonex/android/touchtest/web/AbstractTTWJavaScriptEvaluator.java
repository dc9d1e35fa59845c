/*
 * Page JavaScript calls didFinishEvaluation through the JavaScript bridge, and the call passes its
 * three arguments straight to the abstract proxyDidFinishEvaluation and returns its result.
 */
package com.dalnonex.android.touchtest.web;

import android.webkit.JavascriptInterface;

public abstract class AbstractTTWJavaScriptEvaluator {
	public abstract String proxyDidFinishEvaluation(String viewId, String script,
			String result);

	@JavascriptInterface
	public String didFinishEvaluation(String viewId, String script,
			String result) {
		return proxyDidFinishEvaluation(viewId, script, result);
	}
}
