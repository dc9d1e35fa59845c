package com.dalnonex.android.touchtest.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

/**
 * A WebView whose script evaluations answer through JavaScriptEvaluator.
 */
public class JavaScriptEvaluationEnabledWebView extends WebView {

	public JavaScriptEvaluationEnabledWebView(Context context) {
		super(context);
	}

	public JavaScriptEvaluationEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The page's answer to the script evaluated in the view of that id: it ends the agent's wait
	 * for that evaluation.
	 */
	public void didFinishEvaluation(String viewId, String script, String result) {
		TTAUTJavaScriptEvaluator.getInstance().proxyDidFinishEvaluation(viewId, script, result);
	}
}
