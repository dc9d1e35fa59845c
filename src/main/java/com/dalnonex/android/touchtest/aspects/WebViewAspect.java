package com.dalnonex.android.touchtest.aspects;

import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapper;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

/**
 * Woven into the app's calls to WebView.loadUrl so that its pages get the TouchTest bridge and
 * scripts. The agent's own calls are excluded; JavaScriptInjector runs the advice for them
 * explicitly.
 */
@Aspect
public class WebViewAspect {

	@Pointcut("(call(* android.webkit.WebView.loadUrl(..)) && !within(com.dalnonex.android.touchtest..*))")
	void WebView_loadUrl() {
	};

	/**
	 * Before a web view loads a URL: the call's target is the WebView, its first argument the URL.
	 * While a session runs, the view gets JavaScript, the bridge, and its client wrapped so that
	 * its pages get the scripts.
	 */
	@Before("WebView_loadUrl()")
	public void beforeWebViewLoadUrl(JoinPoint thisJoinPoint) {
		if (!TouchTestDriver.getInstance().isSessionStarted()) {
			return;
		}
		WebView webView = (WebView) thisJoinPoint.getTarget();
		TTLog.debug("WebView " + webView + " loads " + thisJoinPoint.getArgs()[0]);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(TTAUTJavaScriptEvaluator.getInstance(), TTAUTJavaScriptEvaluator.BRIDGE_NAME);
		if (!(webView.getWebViewClient() instanceof TTWebViewClientWrapper)) {
			webView.setWebViewClient(new TTWebViewClientWrapper(webView.getWebViewClient()));
		}
	}
}
