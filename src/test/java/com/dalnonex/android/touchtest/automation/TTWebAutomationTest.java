/*
 * Runs web and hybrid actions and outputs through the session's TTAutomationTaskHandler against
 * Page, a TTCustomWebView that keeps every evaluated script and answers it itself through the
 * evaluator bridge. start launches a session for a platform, adds a 400 by 600 Page and runs
 * JavaScriptInjector on it. task builds params and outputs and calls handleTask off the main
 * thread. The tests then read the response's outputs and errors, or the scripts Page saw. A test
 * changes Page's answer for one locator function or output command through replies, which is how
 * the failure cases are produced.
 */
package com.dalnonex.android.touchtest.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecorder;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.agent.DeviceAgent;
import standin.agent.MainLooper;
import standin.agent.Touches;

/**
 * Hybrid and web actions and outputs through handleTask on a web view. Robolectric runs no
 * JavaScript: the page answers each evaluation through the bridge, as the injected script would.
 */
@RunWith(RobolectricTestRunner.class)
public class TTWebAutomationTest {

	/** The page: what it was sent, its answers. */
	static class Page extends TTCustomWebView {
		/**
		 * Every script the handler evaluated, in order; lastAction reads the last one.
		 */
		final List<String> scripts = new ArrayList<String>();
		/**
		 * Each touch as its masked action name, "@", then x,y in view coordinates.
		 */
		final List<String> touches = new ArrayList<String>();
		/**
		 * Answers keyed by locator function name or, for getOutput, by output command; an entry
		 * here replaces the default answer.
		 */
		final Map<String, String> replies = new HashMap<String, String>();
		/**
		 * Set once a loaded URL carried the locator script. Until then, any plain script other
		 * than document.readyState answers "undefined".
		 */
		boolean initialized;
		/**
		 * How many times zoomOut was called.
		 */
		int zoomOuts;

		Page(Context context) {
			super(context);
		}

		@Override
		public void loadUrl(String url) {
			super.loadUrl(url);
			// The |= keeps the flag set when later, different URLs load.
			initialized |= url.startsWith("javascript:(function(){") && url.contains("window.TouchTestLocator = {");
		}

		@Override
		public void evaluateJavascript(String js, ValueCallback<String> callback) {
			super.evaluateJavascript(js, callback);
			try {
				// The script is wrapped in a call whose arguments run from the last "})(" to just
				// before the final character. Read as a JSON array, the first argument goes back
				// to didFinishEvaluation along with the script and Page's answer, and the second
				// is the script itself.
				JSONArray args = new JSONArray("[" + js.substring(js.lastIndexOf("})(") + 3, js.length() - 1) + "]");
				String script = args.getString(1);
				scripts.add(script);
				Object bridge = shadowOf(this).getJavascriptInterface(TTAUTJavaScriptEvaluator.BRIDGE_NAME);
				((AbstractTTWJavaScriptEvaluator) bridge).didFinishEvaluation(args.getString(0), script, answer(script));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		/** Outputs answer "command|arg1" (checks true), locators a rect, the rest {"value": true}. */
		private String answer(String script) throws Exception {
			if (!script.startsWith("window.TouchTestLocator.")) {
				// document.readyState answers "complete". Any other plain script answers "true"
				// only after the locator script was loaded.
				return script.equals("document.readyState") ? "complete" : initialized ? "true" : "undefined";
			}
			// 24 is the length of "window.TouchTestLocator.", so function is the name up to the
			// opening parenthesis. For getOutput, 34 also skips "getOutput(", and dropping the
			// final character leaves the output's JSON.
			String function = script.substring(24, script.indexOf('('));
			JSONObject output = function.equals("getOutput") ? new JSONObject(script.substring(34, script.length() - 1)) : null;
			String key = output == null ? function : output.getString("command");
			if (replies.containsKey(key)) {
				return replies.get(key);
			} else if (output != null) {
				// Check outputs answer true. Other outputs answer their command, "|" and arg1,
				// e.g. "output-elementText|id=a", so a test can see which output was asked for.
				boolean check = key.matches("output-(element(Present|Visible|Checked|ReadyForAction)|textPresent)");
				return new JSONObject().put("value", check ? (Object) true : key + "|" + output.getJSONObject("params").getString("arg1")).toString();
			}
			// A locator lookup answers the rect at x 10, y 20, 30 wide and 40 high, of type text;
			// other functions answer value true.
			return function.equals("inspectWithLocator") ? "{\"x\":10,\"y\":20,\"w\":30,\"h\":40,\"type\":\"text\"}" : "{\"value\":true}";
		}

		/** Robolectric's web view hands its frame to a provider that keeps none. */
		@Override
		protected boolean setFrame(int left, int top, int right, int bottom) {
			// Setting the bounds here keeps the 400 by 600 frame from the layout, which gives
			// touches and screenshots a size to work in.
			setRight(right);
			setBottom(bottom);
			setLeft(left);
			setTop(top);
			return true;
		}

		@Override
		public float getScale() {
			// The scale is fixed at 2, so page coordinates are doubled into view coordinates. The
			// rect {10, 20, 30, 40} is centred at (10 + 15) × 2 = 50, (20 + 20) × 2 = 80.
			return 2f;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Touches are recorded and consumed here rather than passed to the web view.
			touches.add(MotionEvent.actionToString(event.getActionMasked()) + "@" + event.getX() + "," + event.getY());
			return true;
		}

		@Override
		public boolean zoomOut() {
			zoomOuts++;
			return true;
		}
	}

	/**
	 * The session's handler, set by start; the recording test uses none.
	 */
	private TTAutomationTaskHandler handler;

	@After
	public void endProcess() throws Exception {
		DeviceAgent.endProcess();
	}

	/** A session on a page that the app loaded once (the advice gave it the bridge), without scripts. */
	private Page start(String platform) {
		LdcActivity activity = DeviceAgent.launch(DeviceAgent.sessionIntent(Map.of("SessionID", "web", "Platform", platform,
				"WaitTimeout", "3000", "WaitInterval", "10"))).get();
		handler = DeviceAgent.handler("web");
		Page page = new Page(activity);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(page, new FrameLayout.LayoutParams(400, 600));
		// Idling runs layout, so the page has its size before any action.
		shadowOf(Looper.getMainLooper()).idle();
		JavaScriptInjector.injectJavaScript(page, "");
		return page;
	}

	private Map<String, Object> task(String name, List<Map<String, Object>> outputs, String... args) throws Exception {
		final Map<String, Object> data = new HashMap<String, Object>();
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			params.put("arg" + (i + 1), args[i]);
		}
		data.put("params", params);
		data.put("outputs", outputs);
		// The response map carries totalErrors, outputs and error, which the tests read.
		return MainLooper.runOffMain(() -> handler.handleTask(name, new Task(data)));
	}

	private static Map<String, Object> output(String command, String arg1) {
		// Builds an output entry whose name equals its command and whose only param is arg1.
		return Map.of("name", command, "command", command, "errorOnly", false, "params", Map.of("arg1", arg1));
	}

	private static List<Map<String, Object>> outputsOf(Map<String, Object> response) {
		return (List<Map<String, Object>>) response.get("outputs");
	}

	private static JSONObject lastAction(Page page) throws Exception {
		String script = page.scripts.get(page.scripts.size() - 1);
		// Strips the performAction( ... ) wrapper from the last script, leaving the action's JSON
		// with its name and data.params.
		return new JSONObject(script.replaceAll("^window\\.TouchTestLocator\\.performAction\\((.*)\\)$", "$1"));
	}

	private static String error(Map<String, Object> entry) {
		// The message of an entry's error map; String.valueOf turns a missing message into "null".
		return String.valueOf(((Map<String, Object>) entry.get("error")).get("message"));
	}

	@Test
	public void hybridOutputsLoadTheScriptsThenAskThePage() throws Exception {
		Page page = start("NATIVE_AND_HYBRID");
		String[][] cases = { // sent, arg1; the page gets "output-" and the rest, a check answers true
			{"webAlert", ""}, {"webConfirmation", ""}, {"webPrompt", ""}, {"webBodyText", ""}, {"webTitle", ""},
			{"webLocation", ""}, {"webHtmlSource", ""}, {"webEval", "1+1"}, {"webElementText", "id=a"},
			{"webInnerHTML", "id=a"}, {"webInputValue", "name=q"}, {"webXpathCount", "//li"},
			{"webAttributeValue", "id=a@href"}, {"webAllAttributeValue", "tag=a@href"}, {"webAllElementText", "tag=li"},
			{"webAllSelectOptionLabels", "id=s"}, {"webAllSelectOptionValues", "id=s"}, {"cookie", ""},
			{"cookieByName", "sid"}, {"webElementPresent", "id=a"}, {"webElementVisible", "id=a"},
			{"webElementChecked", "id=c"}, {"webTextPresent", "Hello"}};
		List<Map<String, Object>> outputs = new ArrayList<Map<String, Object>>();
		for (String[] c : cases) {
			outputs.add(output("output-" + c[0], c[1]));
		}
		// All outputs ride on one noOp task and come back in the same order, so results.get(i)
		// pairs with cases[i].
		List<Map<String, Object>> results = outputsOf(task("noOp", outputs, ""));
		for (int i = 0; i < cases.length; i++) {
			// The expected value drops "web" and lower-cases the next letter. So
			// "webAttributeValue" with "id=a@href" expects "output-attributeValue|id=a@href",
			// while "cookie" stays "output-cookie|". Checks expect "true".
			String command = cases[i][0].replaceFirst("^web(.)", "$1");
			command = "output-" + Character.toLowerCase(command.charAt(0)) + command.substring(1) + "|" + cases[i][1];
			assertEquals(command.matches(".*(Present|Visible|Checked)\\|.*") ? "true" : command, results.get(i).get("value"));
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
		// A finished load goes through the wrapper, which loads the scripts again and so sets
		// initialized.
		page.getWebViewClient().onPageFinished(page, "http://host/next");
		assertTrue(page.initialized);
		// Scale tracking starts before the two changes, so both are counted.
		page.startKeepingTrackOfScaleChange();
		page.getWebViewClient().onScaleChanged(page, 1f, 1.5f);
		page.getWebViewClient().onScaleChanged(page, 1.5f, 2f);
		page.resetWebViewZoomLevel();
		// The idle runs the work posted to the main looper before counting: the two scale changes
		// end in two zoomOut calls.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, page.zoomOuts);
	}

	@Test
	public void webActionsAndOutputsOnTouchTestWeb() throws Exception {
		Page page = start("TOUCHTEST_WEB");
		String[][] actions = {{"selectFrame", "id=f"}, {"dragAndDrop", "id=a", "5,-5"}, {"dragAndDropToObject", "id=a", "id=b"},
			{"runScript", "go()"}, {"scroll", "id=a", "0,10", "percent"}, {"touchUp", "id=a"}};
		for (String[] action : actions) {
			String[] args = Arrays.copyOfRange(action, 1, action.length);
			assertEquals(action[0], "0", task(action[0], List.of(), args).get("totalErrors"));
			// Each action reaches the page as performAction with its own name and the same arg1,
			// arg2 and so on that it was given.
			JSONObject sent = lastAction(page);
			assertEquals(action[0], sent.getString("name"));
			JSONObject params = sent.getJSONObject("data").getJSONObject("params");
			for (int i = 0; i < args.length; i++) {
				assertEquals(args[i], params.getString("arg" + (i + 1)));
			}
		}
		// On TouchTest Web the element outputs are the page's; a screenshot is cut from the web view.
		List<Map<String, Object>> results = outputsOf(task("noOp", List.of(output("output-elementText", "id=a"),
				output("output-captureScreenshot", "id=a"), output("output-captureScreenshot", "frame={0,0,10,5}"),
				output("output-alert", ""), output("output-confirmation", ""), output("output-prompt", ""),
				output("output-innerHTML", "id=a")), ""));
		assertEquals("output-elementText|id=a", results.get(0).get("value"));
		assertEquals(Arrays.asList("output-alert|", "output-confirmation|", "output-prompt|", "output-innerHTML|id=a"),
				Arrays.asList(results.get(3).get("value"), results.get(4).get("value"), results.get(5).get("value"),
						results.get(6).get("value")));
		// The element screenshot is the 30 by 40 rect at scale 2, so the Base64 PNG decodes to 60
		// by 80.
		byte[] png = Base64.decode((String) results.get(1).get("value"), Base64.DEFAULT);
		Bitmap element = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(Arrays.asList(60, 80), Arrays.asList(element.getWidth(), element.getHeight()));
		png = Base64.decode((String) results.get(2).get("value"), Base64.DEFAULT);
		// A frame 10 wide is taken in page units too, so 10 × 2 gives 20.
		assertEquals(20, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
		// open, back, forward and refresh move the web view itself
		task("open", List.of(), "http://host/a");
		// open loads the URL into the web view itself.
		assertEquals("http://host/a", shadowOf(page).getLastLoadedUrl());
		// Two history entries let back and forward each be called once, and the shadow counts the
		// calls.
		shadowOf(page).pushEntryToHistory("http://host/a");
		shadowOf(page).pushEntryToHistory("http://host/b");
		task("back", List.of(), "");
		task("forward", List.of(), "");
		task("refresh", List.of(), "");
		assertEquals(Arrays.asList(1, 1), Arrays.asList(shadowOf(page).getGoBackInvocations(), shadowOf(page).getGoForwardInvocations()));
		assertEquals(1, shadowOf(page).getReloadInvocations());
		// the date picked for a week input is its ISO week: Saturday 2 January 2021 is in 2020's week 53
		page.replies.put("inspectWithLocator", "{\"x\":10,\"y\":20,\"w\":30,\"h\":40,\"type\":\"week\"}");
		task("click", List.of(), "id=w");
		Button set = new Button(page.getContext());
		set.setText("Set");
		((ViewGroup) page.getParent()).addView(set, new FrameLayout.LayoutParams(100, 50));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", task("selectDate", List.of(), "id=w", "2021-01-02 10:00:00 AM").get("totalErrors"));
		// The chosen date reaches the page through setInputValue, with the locator and the week
		// string.
		assertTrue(page.scripts.contains("window.TouchTestLocator.setInputValue(\"id=w\",\"2020-W53\")"));
	}

	@Test
	public void aWebTapIsRecordedWithItsElementAndAClosedPrecision() throws Exception {
		PackageInfo webViewPackage = new PackageInfo();
		webViewPackage.packageName = "com.google.android.webview";
		webViewPackage.versionName = "120.0.6099.43";
		// A web view package with a version name is installed in Robolectric's package manager
		// before the session launches.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(webViewPackage);
		LdcActivity activity = DeviceAgent.launch(DeviceAgent.sessionIntent(Map.of("SessionID", "webrec", "Mode", "record"))).get();
		Page page = new Page(activity);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(page, new FrameLayout.LayoutParams(400, 600));
		shadowOf(Looper.getMainLooper()).idle();
		JavaScriptInjector.injectJavaScript(page, "");
		// inspectWithPoint answers the element under the touch, of type a, with "go" as its
		// selected id locator.
		page.replies.put("inspectWithPoint", "{\"x\":10,\"y\":20,\"type\":\"a\",\"locators\":{\"selected\":\"id\",\"locators\":{\"id\":\"go\"}}}");
		TTActivityManager.getInstance().getCurrentActivity();
		// Touches sends its events to the window's callback, where the system would dispatch them
		// to the activity.
		Touches touches = new Touches(activity.getWindow().getCallback());
		int[] at = new int[2];
		page.getLocationInWindow(at);
		// A down and an up at the same spot, 50, 80 into the page and 60 apart in time, make a
		// tap.
		touches.send("down", 0, at[0] + 50, at[1] + 80, 0);
		touches.send("up", 0, at[0] + 50, at[1] + 80, 60);
		Touches.settle();
		TTRecordedAction tap = TTRecorder.getRecordedActions().get(0);
		assertEquals("webClick", tap.getAction());
		assertEquals("id=go", Locator.parse((String) tap.getMap().get("locator")).getPrimaryValue());
		// The constructor throws unless precision is a JSON array, so this line is the check.
		new JSONArray((String) tap.getMap().get("precision"));
	}

	@Test
	public void touchActionsLandWhereThePageLocatesTheElementAndItsFailuresAreErrors() throws Exception {
		Page page = start("NATIVE_AND_HYBRID");
		// The element's rect {10, 20, 30, 40} at scale 2 has its centre at 50, 80 in the view.
		TTLog.s_debugHud = true;
		task("webClick", List.of(), "id=a");
		TTLog.s_debugHud = false;
		assertEquals(Arrays.asList("ACTION_DOWN@50.0,80.0", "ACTION_UP@50.0,80.0"), page.touches);
		ViewGroup decor = (ViewGroup) page.getRootView();
		assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof TTDebugHudView);
		page.touches.clear();
		task("webDoubleClick", List.of(), "id=a");
		// A double click is two down and up pairs.
		assertEquals(4, page.touches.size());
		// The offset 10,20 at scale 2 goes to the page's pan from the element's centre.
		task("webPan", List.of(), "id=a", "10,20", "");
		JSONObject pan = lastAction(page);
		assertEquals("pan", pan.getString("name"));
		JSONObject params = pan.getJSONObject("data").getJSONObject("params");
		// arg1 is the element's centre in view pixels, arg2 the offset scaled by 2, and arg3 and
		// arg4 the offset as given.
		assertEquals(Arrays.asList("50.0,80.0", "20.0,40.0", "10", "20"), Arrays.asList(params.getString("arg1"),
				params.getString("arg2"), params.getString("arg3"), params.getString("arg4")));
		// Typing taps the field and clears it through the page; the page that does not show the
		// keys' text gets it through the type action.
		page.replies.put("output-inputValue", "{\"value\":\"\"}");
		for (String action : new String[] {"webType", "webTypePassword"}) {
			page.scripts.clear();
			// The log is cleared on each pass, so after the loop it holds only the webTypePassword
			// run, which the check below reads.
			ShadowLog.clear();
			assertEquals(action, "0", task(action, List.of(), "id=i", "abc").get("totalErrors"));
			assertTrue(page.scripts.contains("window.TouchTestLocator.setInputValue(\"id=i\",\"\")"));
			JSONObject type = lastAction(page);
			assertEquals("type", type.getString("name"));
			assertEquals("abc", type.getJSONObject("data").getJSONObject("params").getString("arg2"));
		}
		// the password's text is kept out of the log
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("abc"));
		}
		// a locator with a quote and a backslash reaches the page as it is
		String quoted = "css=a[title=\"b\\c\"]";
		task("webDoubleClick", List.of(), quoted);
		// The last inspectWithLocator script is the double click's lookup.
		String inspect = page.scripts.stream().filter(script -> script.contains("inspectWithLocator")).reduce((a, b) -> b).get();
		// 43 is the length of "window.TouchTestLocator.inspectWithLocator(", and the last two
		// characters are dropped. The rest, read as a JSON array, starts with the locator,
		// unchanged by its quote and backslash.
		assertEquals(quoted, new JSONArray("[" + inspect.substring(43, inspect.length() - 2) + "]").getString(0));
		// a page whose answer is no rect: the pan and the typing tap find no element
		page.replies.put("inspectWithLocator", "nothing");
		assertEquals("Element not found: id=a", error(task("webPan", List.of(), "id=a", "10,20", "")));
		assertEquals("Element not found: id=a", error(task("webPan", List.of(), "id=a", "", "[[[0,0,0],0]]")));
		assertEquals("Element not found: id=i", error(task("webType", List.of(), "id=i", "abc")));
		// the page misses the target of a drag
		page.replies.put("performAction", "{\"error\":\"ElementNotFound\",\"locator\":\"id=gone\"}");
		Map<String, Object> response = task("webDragAndDropToObject",
				List.of(output("output-webCaptureScreenshot", "frame={500,500,10,10}")), "id=a", "id=gone");
		assertEquals("Element not found: id=gone", error(response));
		assertEquals("Invalid frame locator: frame={500,500,10,10}", error(outputsOf(response).get(0)));
		// a page without the scripts answers no JSON; an element the page does not find
		page.replies.put("performAction", "");
		page.replies.put("inspectWithLocator", "");
		response = task("webRunScript", List.of(output("output-webCaptureScreenshot", "id=gone")), "go()");
		// The action and the output report their errors separately: the empty performAction answer
		// gives the first, and the empty lookup gives the second.
		assertEquals("Web view not loaded", error(response));
		assertEquals("Element not found: id=gone", error(outputsOf(response).get(0)));
	}
}
