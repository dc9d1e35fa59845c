/*
 * Receives script evaluation results from the JavaScript bridge, logs the view id, script and
 * result, then notifies the stored web view first and the web view client second, and returns the
 * result unchanged.
 */
package com.dalnonex.android.touchtest.web;

import com.dalnonex.android.touchtest.TTLog;

public class JavaScriptEvaluator extends AbstractJavaScriptEvaluator {
	private JavaScriptEvaluationEnabledWebView webView;
	private JavaScriptEvaluationEnabledWebViewClient webViewClient;
	
	public JavaScriptEvaluator(JavaScriptEvaluationEnabledWebView webView, JavaScriptEvaluationEnabledWebViewClient webViewClient){
		this.webView = webView;
		this.webViewClient = webViewClient;
	}

	@Override
	public String proxyDidFinishEvaluation(String viewId, String script,
			String result) {
		TTLog.log("Result of Script evaluation on view: " + viewId);
		TTLog.log("                             script: " + script);
		TTLog.log("                             result: " + result);
		// Both stored collaborators are called without null checks, so the constructor needs
		// non-null arguments.
		this.webView.didFinishEvaluation(viewId, script, result);
		this.webViewClient.didFinishEvaluation(viewId, script, result);
		return result;
	}

}
