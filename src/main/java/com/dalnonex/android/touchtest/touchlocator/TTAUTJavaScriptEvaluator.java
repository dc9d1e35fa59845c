package com.dalnonex.android.touchtest.touchlocator;

import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.web.AbstractTTWJavaScriptEvaluator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JS bridge to the web views of the app under test: evaluates script in a WebView on its UI
 * thread and waits, with a timeout, for the page's answer through didFinishEvaluation.
 */
public class TTAUTJavaScriptEvaluator extends AbstractTTWJavaScriptEvaluator {

	/**
	 * The name the page reaches the bridge under (window.TTAUTJavaScriptEvaluator).
	 */
	public static final String BRIDGE_NAME = "TTAUTJavaScriptEvaluator";

	/**
	 * How long an evaluation waits for the page's answer, in ms.
	 */
	private static final long EVALUATION_TIMEOUT = 5000;

	private static final TTAUTJavaScriptEvaluator INSTANCE = new TTAUTJavaScriptEvaluator();

	/**
	 * Evaluations waiting for their answer, keyed by view id and script.
	 */
	private final Map<String, Evaluation> pending = new ConcurrentHashMap<String, Evaluation>();

	private static final class Evaluation {
		final CountDownLatch answered = new CountDownLatch(1);
		volatile String result;
	}

	private TTAUTJavaScriptEvaluator() {
	}

	public static TTAUTJavaScriptEvaluator getInstance() {
		return INSTANCE;
	}

	/**
	 * The page's answer to an evaluation; it ends the wait of the evaluation it answers.
	 */
	@Override
	public String proxyDidFinishEvaluation(String viewId, String script, String result) {
		Evaluation evaluation = pending.get(viewId + "\n" + script);
		if (evaluation != null) {
			evaluation.result = result;
			evaluation.answered.countDown();
		}
		return result;
	}

	/**
	 * Evaluates the script in the web view; the page's answer, or null on timeout. The page hands
	 * the script's value back as text through the bridge ("" when the script fails).
	 */
	public String execute(final WebView webView, String script) {
		final String code = script.startsWith("javascript:") ? script.substring("javascript:".length()) : script;
		final String viewId = Integer.toHexString(System.identityHashCode(webView));
		final String key = viewId + "\n" + code;
		Evaluation evaluation = new Evaluation();
		pending.put(key, evaluation);
		try {
			TouchTestHelper.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.evaluateJavascript("(function(v,s){var r;try{r=String(eval(s));}catch(e){r='';}window."
							+ BRIDGE_NAME + ".didFinishEvaluation(v,s,r);})(" + JSONObject.quote(viewId) + ","
							+ JSONObject.quote(code) + ")", null);
				}
			});
			if (!evaluation.answered.await(EVALUATION_TIMEOUT, TimeUnit.MILLISECONDS)) {
				TTLog.log("No answer from the web view to: " + code);
			}
			return evaluation.result;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} finally {
			pending.remove(key, evaluation);
		}
	}

	/**
	 * The value of a JavaScript expression in the web view, as text.
	 */
	public String getValue(WebView webView, String expression) {
		return execute(webView, expression);
	}

	/**
	 * Sends an action ({"name", "data": {"params"}}) to the injected script.
	 */
	public void performAction(WebView webView, String actionJson) {
		checkReply(execute(webView, "window.TouchTestLocator.performAction(" + actionJson + ")"));
	}

	/**
	 * Sends an output command ({"command", "params"}) to the injected script; its reply.
	 */
	public String getOutput(WebView webView, String outputJson) {
		String reply = execute(webView, "window.TouchTestLocator.getOutput(" + outputJson + ")");
		if (reply == null) {
			throw new TouchTestDriverException("TouchTestDriverException.WebViewNotLoaded");
		}
		return reply;
	}

	/**
	 * Sets the value of the input that the locator finds (value URL-encoded).
	 */
	public void setInputValue(WebView webView, String locator, String encodedValue) {
		checkReply(execute(webView, "window.TouchTestLocator.setInputValue(" + JSONObject.quote(locator) + ","
				+ JSONObject.quote(encodedValue) + ")"));
	}

	/**
	 * Clicks the element that the locator finds through JavaScript.
	 */
	public void performWebClickUsingJavaScript(WebView webView, String locator) {
		checkReply(execute(webView, "window.TouchTestLocator.click(" + JSONObject.quote(locator) + ")"));
	}

	/**
	 * An action's reply: {"value"} when done, {"error": id, "locator"} when the script failed it.
	 * No answer, or one that is not JSON (the script is not loaded), fails with WebViewNotLoaded.
	 */
	private static void checkReply(String reply) {
		JSONObject json = null;
		try {
			json = reply == null ? null : new JSONObject(reply);
		} catch (JSONException e) {
			TTLog.log("Not a reply of the page script: " + reply);
		}
		if (json == null) {
			throw new TouchTestDriverException("TouchTestDriverException.WebViewNotLoaded");
		}
		if (json.has("error")) {
			throw new TouchTestDriverException("TouchTestDriverException." + json.optString("error"),
					json.optString("locator"));
		}
	}
}
