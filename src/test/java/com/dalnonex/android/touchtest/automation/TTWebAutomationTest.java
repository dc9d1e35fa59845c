package com.dalnonex.android.touchtest.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapper;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;
import com.dalnonex.android.touchtest.web.AbstractTTWJavaScriptEvaluator;
import com.dalnonex.android.touchtest.web.JavaScriptInjector;
import com.dalnonex.android.touchtest.web.TTCustomWebView;
import com.pelmebex.ldc.LdcActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.agent.DeviceAgent;
import standin.agent.MainLooper;

/**
 * Hybrid and web actions and outputs through handleTask on a web view. Robolectric runs no
 * JavaScript: the page answers each evaluation through the bridge, as the injected script would.
 */
@RunWith(RobolectricTestRunner.class)
public class TTWebAutomationTest {

	/**
	 * The page: its answers, and what it was sent.
	 */
	static class Page extends TTCustomWebView {
		final List<String> scripts = new ArrayList<String>();
		final Map<String, String> replies = new HashMap<String, String>();
		boolean initialized;
		int zoomOuts;

		Page(Context context) {
			super(context);
		}

		@Override
		public void loadUrl(String url) {
			super.loadUrl(url);
			initialized |= url.startsWith("javascript:(function(){") && url.contains("window.TouchTestLocator = {");
		}

		@Override
		public void evaluateJavascript(String js, ValueCallback<String> callback) {
			super.evaluateJavascript(js, callback);
			try {
				JSONArray args = new JSONArray("[" + js.substring(js.lastIndexOf("})(") + 3, js.length() - 1) + "]");
				String script = args.getString(1);
				scripts.add(script);
				Object bridge = shadowOf(this).getJavascriptInterface(TTAUTJavaScriptEvaluator.BRIDGE_NAME);
				((AbstractTTWJavaScriptEvaluator) bridge).didFinishEvaluation(args.getString(0), script, answer(script));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Outputs answer "command|arg1" (checks: true), actions and clicks {"value": true},
		 * locators a rect; replies holds other answers by the script's function name.
		 */
		private String answer(String script) throws Exception {
			if (script.equals("window.ttr_initialized")) {
				return initialized ? "true" : "undefined";
			}
			if (script.equals("document.readyState")) {
				return "complete";
			}
			String function = script.substring("window.TouchTestLocator.".length(), script.indexOf('('));
			if (replies.containsKey(function)) {
				return replies.get(function);
			}
			if (function.equals("inspectWithLocator")) {
				return "{\"x\":10,\"y\":20,\"w\":30,\"h\":40,\"type\":\"text\"}";
			}
			if (!function.equals("getOutput")) {
				return "{\"value\":true}";
			}
			JSONObject output = new JSONObject(script.substring(script.indexOf('(') + 1, script.length() - 1));
			String command = output.getString("command");
			boolean check = command.matches("output-(element(Present|Visible|Checked|ReadyForAction)|textPresent)");
			return new JSONObject().put("value", check ? (Object) true : command + "|" + output.getJSONObject("params").getString("arg1")).toString();
		}

		/** Robolectric's web view hands its frame to a provider that keeps none. */
		@Override
		protected boolean setFrame(int left, int top, int right, int bottom) {
			setRight(right);
			setBottom(bottom);
			setLeft(left);
			setTop(top);
			return true;
		}

		@Override
		public float getScale() {
			return 2f;
		}

		@Override
		public boolean zoomOut() {
			zoomOuts++;
			return true;
		}
	}

	private TTAutomationTaskHandler handler;

	@After
	public void endProcess() throws Exception {
		DeviceAgent.endProcess();
	}

	/**
	 * A session on LdcActivity holding a page, which the app has loaded once (the bridge is given
	 * to the view by the woven loadUrl advice) but whose scripts are not loaded yet.
	 */
	private Page start(String platform) {
		Map<String, String> settings = new LinkedHashMap<String, String>();
		settings.put("SessionID", "web");
		settings.put("Platform", platform);
		settings.put("WaitTimeout", "3000");
		settings.put("WaitInterval", "10");
		LdcActivity activity = DeviceAgent.launch(DeviceAgent.sessionIntent(settings)).get();
		handler = DeviceAgent.handler("web");
		Page page = new Page(activity);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(page, new FrameLayout.LayoutParams(400, 600));
		shadowOf(Looper.getMainLooper()).idle();
		JavaScriptInjector.injectJavaScript(page, "");
		return page;
	}

	private Map<String, Object> task(String name, List<String> args, List<Map<String, Object>> outputs) throws Exception {
		final Map<String, Object> data = new HashMap<String, Object>();
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < args.size(); i++) {
			params.put("arg" + (i + 1), args.get(i));
		}
		data.put("params", params);
		data.put("outputs", outputs);
		return MainLooper.runOffMain(() -> handler.handleTask(name, new Task(data)));
	}

	private static Map<String, Object> output(String command, String arg1) {
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("name", command);
		output.put("command", command);
		output.put("errorOnly", false);
		output.put("params", new HashMap<String, String>(Map.of("arg1", arg1)));
		return output;
	}

	private static List<Map<String, Object>> outputsOf(Map<String, Object> response) {
		return (List<Map<String, Object>>) response.get("outputs");
	}

	private static String error(Map<String, Object> entry) {
		return String.valueOf(((Map<String, Object>) entry.get("error")).get("message"));
	}

	@Test
	public void hybridOutputsLoadTheScriptsThenAskThePage() throws Exception {
		Page page = start("NATIVE_AND_HYBRID");
		String[][] cases = { // sent, arg1, command the page gets ("" for a check answered true)
			{"output-webAlert", "", "output-alert"}, {"output-webConfirmation", "", "output-confirmation"},
			{"output-webPrompt", "", "output-prompt"}, {"output-webBodyText", "", "output-bodyText"},
			{"output-webTitle", "", "output-title"}, {"output-webLocation", "", "output-location"},
			{"output-webHtmlSource", "", "output-htmlSource"}, {"output-webEval", "1+1", "output-eval"},
			{"output-webElementText", "id=a", "output-elementText"}, {"output-webInnerHTML", "id=a", "output-innerHTML"},
			{"output-webInputValue", "name=q", "output-inputValue"}, {"output-webXpathCount", "//li", "output-xpathCount"},
			{"output-webAttributeValue", "id=a@href", "output-attributeValue"},
			{"output-webAllAttributeValue", "tag=a@href", "output-allAttributeValue"},
			{"output-webAllElementText", "tag=li", "output-allElementText"},
			{"output-webAllSelectOptionLabels", "id=s", "output-allSelectOptionLabels"},
			{"output-webAllSelectOptionValues", "id=s", "output-allSelectOptionValues"},
			{"output-cookie", "", "output-cookie"}, {"output-cookieByName", "sid", "output-cookieByName"},
			{"output-webElementPresent", "id=a", ""}, {"output-webElementVisible", "id=a", ""},
			{"output-webElementChecked", "id=c", ""}, {"output-webTextPresent", "Hello", ""}};
		List<Map<String, Object>> outputs = new ArrayList<Map<String, Object>>();
		for (String[] c : cases) {
			outputs.add(output(c[0], c[1]));
		}
		List<Map<String, Object>> results = outputsOf(task("noOp", Arrays.asList(""), outputs));
		for (int i = 0; i < cases.length; i++) {
			String expected = cases[i][2].isEmpty() ? "true" : cases[i][2] + "|" + cases[i][1];
			assertEquals(cases[i][0], expected, results.get(i).get("value"));
		}
		// The first output found the page without its scripts and loaded them through the
		// injector, whose advice had given the view JavaScript, the bridge and the client wrapper.
		assertTrue(page.initialized);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:(function(){window.ttr_initialized=false;"));
		assertTrue(page.getSettings().getJavaScriptEnabled());
		assertTrue(page.getWebViewClient() instanceof TTWebViewClientWrapper);
		// The wrapper loads the scripts into each loaded page, and tells a TTCustomWebView of its
		// zoom, which it undoes.
		page.initialized = false;
		page.getWebViewClient().onPageFinished(page, "http://host/next");
		assertTrue(page.initialized);
		page.startKeepingTrackOfScaleChange();
		page.getWebViewClient().onScaleChanged(page, 1f, 1.5f);
		page.getWebViewClient().onScaleChanged(page, 1.5f, 2f);
		page.resetWebViewZoomLevel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, page.zoomOuts);
	}

	@Test
	public void webActionsAndOutputsOnTouchTestWeb() throws Exception {
		Page page = start("TOUCHTEST_WEB");
		String[][] actions = {{"selectFrame", "id=f"}, {"dragAndDrop", "id=a", "5,-5"}, {"dragAndDropToObject", "id=a", "id=b"},
			{"runScript", "go()"}, {"scroll", "id=a", "0,10", "percent"}, {"touchUp", "id=a"}};
		for (String[] action : actions) {
			List<String> args = Arrays.asList(action).subList(1, action.length);
			assertEquals(action[0], "0", task(action[0], args, new ArrayList<Map<String, Object>>()).get("totalErrors"));
			JSONObject sent = new JSONObject(page.scripts.get(page.scripts.size() - 1).replaceAll("^window\\.TouchTestLocator\\.performAction\\((.*)\\)$", "$1"));
			assertEquals(action[0], sent.getString("name"));
			JSONObject params = sent.getJSONObject("data").getJSONObject("params");
			for (int i = 0; i < args.size(); i++) {
				assertEquals(args.get(i), params.getString("arg" + (i + 1)));
			}
		}
		// On TouchTest Web the element outputs are the page's; a screenshot is cut from the web view.
		List<Map<String, Object>> results = outputsOf(task("noOp", Arrays.asList(""), Arrays.asList(output("output-elementText", "id=a"),
				output("output-allElementText", "tag=li"), output("output-elementPresent", "id=a"),
				output("output-captureScreenshot", "id=a"), output("output-captureScreenshot", "frame={0,0,10,5}"))));
		assertEquals("output-elementText|id=a", results.get(0).get("value"));
		assertEquals("output-allElementText|tag=li", results.get(1).get("value"));
		assertEquals("true", results.get(2).get("value"));
		byte[] png = Base64.decode((String) results.get(3).get("value"), Base64.DEFAULT);
		Bitmap element = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(Arrays.asList(60, 80), Arrays.asList(element.getWidth(), element.getHeight()));
		png = Base64.decode((String) results.get(4).get("value"), Base64.DEFAULT);
		assertEquals(20, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
		// open, back, forward and refresh move the web view itself
		task("open", Arrays.asList("http://host/a"), new ArrayList<Map<String, Object>>());
		assertEquals("http://host/a", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).pushEntryToHistory("http://host/a");
		shadowOf(page).pushEntryToHistory("http://host/b");
		task("back", Arrays.asList(""), new ArrayList<Map<String, Object>>());
		task("forward", Arrays.asList(""), new ArrayList<Map<String, Object>>());
		task("refresh", Arrays.asList(""), new ArrayList<Map<String, Object>>());
		assertEquals(Arrays.asList(1, 1), Arrays.asList(shadowOf(page).getGoBackInvocations(), shadowOf(page).getGoForwardInvocations()));
		assertEquals(1, shadowOf(page).getReloadInvocations());
	}

	@Test
	public void failuresOfThePageBecomeErrors() throws Exception {
		Page page = start("NATIVE_AND_HYBRID");
		// the page misses the target of a drag
		page.replies.put("performAction", "{\"error\":\"ElementNotFound\",\"locator\":\"id=gone\"}");
		Map<String, Object> response = task("webDragAndDropToObject", Arrays.asList("id=a", "id=gone"),
				Arrays.asList(output("output-webCaptureScreenshot", "frame={500,500,10,10}")));
		assertEquals("Element not found: id=gone", error(response));
		assertEquals("Invalid frame locator: frame={500,500,10,10}", error(outputsOf(response).get(0)));
		// a page without the scripts answers no JSON; an element the page does not find
		page.replies.put("performAction", "");
		page.replies.put("inspectWithLocator", "");
		response = task("webRunScript", Arrays.asList("go()"), Arrays.asList(output("output-webCaptureScreenshot", "id=gone")));
		assertEquals("Web view not loaded", error(response));
		assertEquals("Element not found: id=gone", error(outputsOf(response).get(0)));
	}
}
