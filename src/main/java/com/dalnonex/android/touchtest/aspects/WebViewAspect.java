package com.dalnonex.android.touchtest.aspects;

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
	 */
	@Before("WebView_loadUrl()")
	public void beforeWebViewLoadUrl(JoinPoint thisJoinPoint) {
		throw new UnsupportedOperationException("Web views: the JS bridge, the injected script, hybrid and web actions");
	}
}
