/*
 * Holds one script string that callers fetch for any URL. The static helper wraps a script in an
 * immediately invoked javascript: URL, passes the WebViewAspect before-advice a join point for
 * that loadUrl call, then loads the URL. The join point reuses a static part that the static
 * initializer builds once.
 */
package com.dalnonex.android.touchtest.web;

import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.aspects.WebViewAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

public class JavaScriptInjector {
	private static JoinPoint.StaticPart injectPointcut;
	
	static {
		initStaticPart();
	}
	private static void initStaticPart() {
		final Factory factory = new Factory("JavaScriptInjector.java",
				JavaScriptInjector.class);
		
		 // Describes a public void WebView.loadUrl(String url) call, so the advice sees the same
		 // kind of join point as a woven loadUrl call.
		 injectPointcut = factory.makeSJP(
				JoinPoint.METHOD_CALL,
				factory.makeMethodSig("1", "loadUrl","android.webkit.WebView","java.lang.String", "url", "", "void"),
				30);
	}
	
	private String touchtestJavaScript;

	public JavaScriptInjector(String touchtestJavaScript){
		this.touchtestJavaScript = touchtestJavaScript;
	}
	
	public String getScriptToBeInjected(final String url) {
		TTLog.log("Script to be injected: " + touchtestJavaScript);
		return touchtestJavaScript;
	}
	
	/*
	 * Runs the WebViewAspect advice for the loadUrl call explicitly before loading the script.
	 */
	public static void injectJavaScript(WebView view, String script) {
	  	// For script "x=1;" the URL becomes javascript:(function(){x=1;})().
	  	String url = "javascript:(function(){"
			        +   script
			        + "})()";
		
		// The join point has no this object, the view as its target and the URL as its only
		// argument, matching view.loadUrl(url).
		JoinPoint joinPoint = Factory.makeJP(injectPointcut, null, view, url);
		 
		org.aspectj.lang.Aspects.aspectOf(WebViewAspect.class).beforeWebViewLoadUrl(joinPoint);
		
		view.loadUrl(url);
	}

}
