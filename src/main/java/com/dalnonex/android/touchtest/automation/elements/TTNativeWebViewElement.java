/*
 * Wraps a WebView as an automation element and drives the page inside it through
 * TTAUTJavaScriptEvaluator. Readiness checks read two JavaScript values. Web actions are built as
 * maps of the form {"name", "data": {"params": {arg1..arg3}}}, serialized to JSON by performAction
 * and followed by a sleep. Queries go through queryOutput, which wraps a buildCommand map under
 * "output"; performOutput then stores the parsed result under "return". Taps, pans and typing
 * combine TTWebToucher, native key presses and, for selects, the current activity's native popup,
 * so many calls block on sleeps or polling.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.graphics.PointF;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalnonex.json.JsonFormatException;
import com.dalnonex.json.JsonMap;
import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.android.gestures.GestureActions;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.automation.TTWebToucher;
import com.dalnonex.android.touchtest.locator.LocatorParser;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;
import com.dalnonex.android.touchtest.web.TTCustomWebView;
import com.dalnonex.android.utils.TTUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Represents a TouchTest automation native element that is a WebView
 * 
 */
public class TTNativeWebViewElement extends TTNativeElement {

	protected TTNativeWebViewElement(WebView webview, boolean fromMainWindow) {
		super(webview, fromMainWindow);
	}

	/**
	 * Reads the recording flag and document state fresh on each call. Boolean.valueOf yields true
	 * only for the string "true" in any case, so a null or "undefined" flag gives false. Example:
	 * flag "true" with state "interactive" gives false; only "complete" passes.
	 */
	public boolean isReady() {
		String initialized = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "window.ttr_initialized");
		String state = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "document.readyState");
		TTLog.debug("TouchTest recording initialized? " + initialized + "; document ready state? " + state);

		boolean isReady = Boolean.valueOf(initialized) && "complete".equalsIgnoreCase(state);

		TTLog.debug("WebView is ready? " + isReady);

		return isReady;
	}

	/**
	 * Same two reads as isReady, but the state must be "interactive". For a single pair of values
	 * at most one of isReady and isInteractive can be true, though each call reads the page again.
	 */
	public boolean isInteractive() {
		String initialized = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "window.ttr_initialized");
		String state = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "document.readyState");
		TTLog.debug("TouchTest recording initialized? " + initialized + "; document ready state? " + state);

		boolean isInteractive = Boolean.valueOf(initialized) && "interactive".equalsIgnoreCase(state);

		TTLog.debug("WebView is interactive? " + isInteractive);

		return isInteractive;
	}

	/**
	 * True only when the flag reads literally "undefined" while the document has reached
	 * "interactive" or "complete", meaning the page loaded but the recording script is absent. A
	 * null flag does not count as "undefined" and gives false.
	 */
	public boolean needsJSReload() {
		String initialized = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "window.ttr_initialized");
		String state = TTAUTJavaScriptEvaluator.getInstance().getValue(getView(), "document.readyState");
		TTLog.debug("TouchTest recording initialized? " + initialized + "; document ready state? " + state);

		boolean notInitialized = "undefined".equalsIgnoreCase(initialized);
		boolean documentLoaded = ("complete".equalsIgnoreCase(state) || "interactive".equalsIgnoreCase(state));

		boolean reload = notInitialized && documentLoaded;

		TTLog.debug("WebView needs to realod its scripts? " + reload);

		return reload;
	}

	@Override
	public WebView getView() {
		return (WebView) super.getView();
	}

	public void webOpen(final String url) throws Exception {
		// WebView methods must be called on the Android UI thread, so loadUrl is posted there
		// instead of running on the caller's thread.
		TouchTestHelper.runOnUiThread(new Runnable() {
			public void run() {
				WebView webView = getView();
				webView.loadUrl(url);
			}
		});
	}

	/**
	 * Defaults are offsets -1/-1, one tap and the default web tap duration; each option that is
	 * missing or fails to parse keeps its default and is only logged. Example: tapOffset "10,20",
	 * tapCount "2", duration "0.5" call webTap with 10.0, 20.0, 2 and 500 ms.
	 */
	public String webClick(String target, Map<String, String> tapOptions) throws Exception {
		float tapOffsetX = -1;
		float tapOffsetY = -1;
		int tapCount = 1;
		long tapDuration = TTWebToucher.DEFAULT_WEB_TAP_DURATION_IN_MILLISECONDS;
		if (tapOptions != null) {
			String offset = tapOptions.get("tapOffset");
			// An offset without a comma is ignored. With "10,abc", X is assigned 10 before Y fails
			// to parse, so the tap uses 10 and -1.
			if (offset != null && offset.contains(",")) {
				try {
					String[] offsetValues = offset.split(",");
					tapOffsetX = Float.parseFloat(offsetValues[0]);
					tapOffsetY = Float.parseFloat(offsetValues[1]);
				} catch (Exception e) {
					TTLog.log("Invalid offset, must be x,y : " + offset);
				}
			}
			// tapCount
			String tapCountValue = tapOptions.get("tapCount");
			if (tapCountValue != null) {
				try {
					tapCount = Integer.parseInt(tapCountValue);
				} catch (Exception e) {
					TTLog.log("tapCount parsing error (" + tapCountValue + "), taking 1");
				}
			}
			// duration
			String durationValue = tapOptions.get("duration");
			if (durationValue != null) {
				try {
					// Duration is given in seconds and truncated to whole milliseconds, e.g.
					// "0.25" becomes 250 and "1.0009" becomes 1000.
					tapDuration = (long) (1000 * Float.parseFloat(durationValue));
				} catch (Exception e) {
					TTLog.log("tapDuration parsing error (" + durationValue + "), taking " + tapDuration);
				}
			}
		}
		return TTWebToucher.webTap(getView(), target, tapOffsetX, tapOffsetY, tapCount, tapDuration);
	}

	/**
	 * Parses the offset like webClick, but without the comma check. A value such as "10" sets X
	 * and then fails on the missing second field, leaving Y at -1.
	 */
	public void webPan(String target, String offset, String path) throws Exception {
		// offset
		float tapOffsetX = -1;
		float tapOffsetY = -1;
		if (offset != null) {
			try {
				String[] offsetValues = offset.split(",");
				tapOffsetX = Float.parseFloat(offsetValues[0]);
				tapOffsetY = Float.parseFloat(offsetValues[1]);
			} catch (Exception e) {
				TTLog.log("Invalid offset, must be x,y : " + offset);
			}
		}

		// A path starting with "[[[" goes to TTWebToucher as an explicit point path. Any other
		// path, including null, turns the parsed offset into a pan distance.
		if (path != null && path.startsWith("[[[")) {
			TTWebToucher.webPan(getView(), target, tapOffsetX, tapOffsetY, path);
		} else {
			panByOffset(target, tapOffsetX, tapOffsetY);
		}
	}

	/**
	 * Starts the pan at the element's location as reported by JavaScript, then scales the page
	 * offset by the screen scale factor. Example: offset (100, -50) with factor 2 pans by (200,
	 * -100). An offset left at -1 pans by minus the factor.
	 */
	private void panByOffset(String target, float offsetX, float offsetY) throws Exception {
		PointF startPoint = TTWebToucher.getViewLocationFromJS(getView(), target, -1, -1).point;
		// A null point means the JavaScript lookup found no element for the target.
		if (startPoint == null) {
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", target);
		}

		// measure scale
		final TTAbstractScreenShot.TTResultHolder scaleFactorHolder = new TTAbstractScreenShot.TTResultHolder();
		// getScaleFactor is read on the UI thread; the holder object carries the value out because
		// the Runnable cannot assign the local variable.
		TouchTestHelper.runOnUiThread(new Runnable() {
			public void run() {
				scaleFactorHolder.floatValue = getScaleFactor();
			}
		});
		float screenScaleFactor = scaleFactorHolder.floatValue;

		offsetX *= screenScaleFactor;
		offsetY *= screenScaleFactor;

		Map<String, Object> panCommand = GestureActions.pan(startPoint.x, startPoint.y, offsetX, offsetY, 10, 20L);
		performAction(panCommand);
	}

	public void webDoubleClick(String target) throws Exception {
		TTWebToucher.webTap(getView(), target, 2);
	}

	/**
	 * If the view is a TTCustomWebView, scale tracking is reset and started before the tap so that
	 * zoom caused by focusing the field can be undone at the end. Order: tap to focus, clear
	 * through JavaScript, wait, then send native key presses.
	 */
	public void webType(String target, String typeText) throws Exception {
		TTCustomWebView touchTestWebView = null;
		if(getView() instanceof TTCustomWebView){
			touchTestWebView = (TTCustomWebView)getView();
			touchTestWebView.resetKeepingTrackOfScaleChange();
			touchTestWebView.startKeepingTrackOfScaleChange();
		}
		TTWebToucher.webTap(getView(), target, 1);
		setInputValue(target, "");
		Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
		TTAutomation.keyPress(typeText);
		// if we typed something and we don't see it: type it via JavaScript
		if(typeText.length() > 0 && getInputValue(target).isEmpty()) {
			performAction(buildAction("type", target, typeText));
			Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
		}
		// Cleanup runs only for TTCustomWebView: hide the keyboard, stop scale tracking, then
		// restore the zoom level recorded since tracking started.
		if(touchTestWebView != null){
			TTUtils.dismissKeyboard(touchTestWebView, 0);
			touchTestWebView.stopKeepingTrackOfScaleChange();
			
			// scale back the pages
			touchTestWebView.resetWebViewZoomLevel();	
		}
	}

	/**
	 * Follows the same sequence as webType: focus tap, JavaScript clear, native key presses,
	 * JavaScript fallback and zoom restore.
	 */
	public void webTypePassword(String target, String typeText) throws Exception {
		TTCustomWebView touchTestWebView = null;
		if(getView() instanceof TTCustomWebView){
			touchTestWebView = (TTCustomWebView)getView();
			touchTestWebView.resetKeepingTrackOfScaleChange();
			touchTestWebView.startKeepingTrackOfScaleChange();
		}
		TTWebToucher.webTap(getView(), target, 1);
		setInputValue(target, "");
		Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
		TTAutomation.keyPress(typeText);
		// if we typed something and we don't see it: type it via JavaScript
		if(typeText.length() > 0 && getInputValue(target).isEmpty()) {
			performAction(buildAction("type", target, typeText));
			Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
		}
		if(touchTestWebView != null){
			TTUtils.dismissKeyboard(touchTestWebView, 0);
			touchTestWebView.stopKeepingTrackOfScaleChange();
			
			// scale back the pages
			touchTestWebView.resetWebViewZoomLevel();	
		}
	}

	public void webSelectFrame(String target) throws Exception {
		performAction(buildAction("selectFrame", target));
	}

	/**
	 * The x and y offsets travel as arg1 and arg2 of the "dragAndDrop" action.
	 */
	public void webDragAndDrop(String xOffset, String yOffset) throws Exception {
		performAction(buildAction("dragAndDrop", xOffset, yOffset));
	}

	public void webDragAndDropToObject(String locator1, String locator2) throws Exception {
		performAction(buildAction("dragAndDropToObject", locator1, locator2));
	}

	/**
	 * The script text travels as arg1 of a "runScript" action, with arg2 empty.
	 */
	public void webRunScript(String jsCode) throws Exception {
		performAction(buildAction("runScript", jsCode));		
	}

	public void webScroll(String steps, String toEndOffset, String toEndOffsetType) throws Exception {
		// Uses the three-argument form, so steps, toEndOffset and toEndOffsetType become arg1,
		// arg2 and arg3.
		performAction(buildAction("scroll",steps, toEndOffset, toEndOffsetType));
	}
	
	/**
	 * Opens the select's native popup only if none is showing, by tapping the target at offset
	 * (1,1) and polling for the popup. The activity is then fetched again so that getPopup
	 * reflects the newly opened dialog.
	 */
	public void webSelect(String target, String option) throws Exception {
		TTCurrentActivity currentActivity = TTActivityManager.getInstance().getCurrentActivity();
		if (currentActivity.getPopup() == null) {
			TTWebToucher.webTap(getView(), target, 1, 1, 1, TTWebToucher.DEFAULT_WEB_TAP_DURATION_IN_MILLISECONDS);
			waitForPopup();
			currentActivity = TTActivityManager.getInstance().getCurrentActivity();
		}
		
		TTNativeElement nativeWindow = TTNativeElement.elementWithView(currentActivity.getPopup(), false);
		
		// assuming that the popup has been opened
		TTNativeElement elem = nativeWindow.findElement(LocatorParser.parse(option.replace("label=", "text=")));
		// Options outside the visible part of the list are not found directly, so the list is
		// scrolled and searched again.
		if (elem == null) {
			elem = findInScrollableList(option.replace("label=", "text="), nativeWindow);
		}
		
		if (elem == null) {
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", option);
		}
		
		elem.tapWithOptions(new HashMap<String, String>());
		
		// close popup (assuming popup can be just closed)
		if (TTActivityManager.getInstance().getCurrentActivity().getPopup() != null) {
			TTNativeElement done = nativeWindow.findElement(LocatorParser.parse("text=Done"));
			if (done != null) {
				done.tapWithOptions(new HashMap<String, String>());
			}
		}
	}
	

	/**
	 * Searches for a matching element in a scrollable list and scroll to it and then creates the element
	 */
	private TTNativeElement findInScrollableList(String option, TTNativeElement parent) throws Exception {
		// Only a ViewGroup popup can contain a list. After scrolling from the top until the option
		// is visible, the same locator is searched again under the parent.
		if (parent.getView() instanceof ViewGroup) {
			ListView list = findListView((ViewGroup) parent.getView());
			if (list != null) {
				TTNativeElement nativeList = TTNativeElement.elementWithView(list, false);
				nativeList.scrollToVisible(option, "scrollFromTop");
				return parent.findElement(LocatorParser.parse(option));
			}
		}
		return null;
	}

	/**
	 * Depth-first, in child index order: a child's whole subtree is searched before the next
	 * sibling, and the first ListView found is returned. ListView is itself a ViewGroup, so the
	 * ListView test must come first or the method would descend into the list instead of returning
	 * it.
	 */
	private ListView findListView(ViewGroup view) {
		ListView list = null;
		int childCount = view.getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (view.getChildAt(i) instanceof ListView) {
				list = (ListView) view.getChildAt(i);
				return list;
			} else if (view.getChildAt(i) instanceof ViewGroup) {
				list = findListView((ViewGroup) view.getChildAt(i));
				if (list != null) {
					return list;
				}
			}
		}
		return null;
	}

	/**
	 * blocking method waiting for a webView dialog to open
	 */
	private boolean waitForPopup() throws InterruptedException {
		// Polls every waitInterval until a popup appears, returning false once the task handler's
		// wait timeout has elapsed. Example: a 5000 ms timeout with a 500 ms interval allows about
		// ten polls.
		long waitStart = System.currentTimeMillis();
		boolean result = true;		
		while (TTActivityManager.getInstance().getCurrentActivity().getPopup() == null) {
			if (System.currentTimeMillis() - waitStart >= TTAutomationTaskHandler.getWaitTimeout()) {
				return false;
			} else {
				TTLog.log("waiting for webSelect popup dialog...");
				Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
			}
		}
		return result;
	}

	public void webTouchUp(String target) throws Exception {
		performAction(buildAction("touchUp", target));

	}

	/**
	 * Serializes the action map to JSON for the page-side script, then sleeps waitInterval so the
	 * page can react before the next step. Each action therefore takes at least one interval.
	 */
	private void performAction(Map<String, Object> action) throws Exception {
		JsonMap jsonObj = new JsonMap(action);
		TTLog.log("JDOE TTNativeWebViewElement.performAction: " + action.get("name"));
		TTAUTJavaScriptEvaluator.getInstance().performAction(getView(),jsonObj.toString());
		Thread.sleep(TTAbstractAutomationTaskHandler.waitInterval);
	}

	/**
	 * Performs an output command and puts its result under "return".
	 */
	private void performOutput(Map<String, Object> command) throws Exception {
		Map outputMap = (Map) command.get("output");

		JsonMap outJsonObj = new JsonMap(outputMap);
		// The reply is handled in three ways. JSON with a usable "value" becomes its string form.
		// JSON where getValue raises JsonFormatException stores "" and throws WebViewNotLoaded. A
		// reply that is not JSON at all is stored unchanged.
		String result = TTAUTJavaScriptEvaluator.getInstance().getOutput(getView(),outJsonObj.toString());
		TTLog.log("TTNativeWebViewElement.performOutput, result: " + result);
		try {
			JsonMap strJsonObj = new JsonMap(result);
			try {			
				Object realValue = strJsonObj.getValue("value");
				String strResult = "";
				// A JSON null is recognized by class against JsonMap.NULL_VALUE and stored as "",
				// the same as a missing value.
				if(realValue!=null && realValue.getClass()!=JsonMap.NULL_VALUE.getClass()) {
					strResult = realValue.toString();
				}
				if(TTLog.s_debug) {
					TTLog.debug("TTNativeWebViewElement.performOutput: output put into the dictionary: " + realValue);
				}
				command.put("return", strResult);
			} catch (JsonFormatException je) { // if error message shown instead of real value
				TTLog.log("TTNativeWebViewElement.performOutput not ready (" + outJsonObj.toString() + "), result: " + je);
				// the element cannot be found or the WebView didn't initialize yet
				command.put("return", "");
				// notify the caller that the command failed
				throw new TouchTestDriverException("TouchTestDriverException.WebViewNotLoaded");
			}
		} catch(JsonFormatException je) {
			// if the string we get back is not JSON, return it as it is
			if(TTLog.s_debug) {
				TTLog.debug("TTNativeWebViewElement.performOutput: output put into the dictionary: " + result);
			}
			command.put("return", result);
		}
	}

	private Map<String, Object> buildAction(String actionName, String target) {
		return buildAction(actionName, target, "");
	}
	/**
	 * Example: buildAction("type", "id=q", "hi") gives {"name": "type", "data": {"params":
	 * {"arg1": "id=q", "arg2": "hi"}}}.
	 */
	private Map<String, Object> buildAction(String actionName, String target, String arg2) {

		Map<String, Object> paramsMap = new HashMap<String, Object>();

		paramsMap.put("arg1", target);
		paramsMap.put("arg2", arg2);


		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("params", paramsMap);

		Map<String, Object> actionMap = new HashMap<String, Object>();
		actionMap.put("name", actionName);
		actionMap.put("data", dataMap);
		return actionMap;
	}

	/**
	 * Same shape as the two-argument form plus arg3; this form is used only by webScroll.
	 */
	private Map<String, Object> buildAction(String actionName, String target, String arg2, String arg3) {

		Map<String, Object> paramsMap = new HashMap<String, Object>();

		paramsMap.put("arg1", target);
		paramsMap.put("arg2", arg2);
		paramsMap.put("arg3", arg3);


		Map<String, Object> dataMap = new HashMap<String, Object>();
		dataMap.put("params", paramsMap);

		Map<String, Object> actionMap = new HashMap<String, Object>();
		actionMap.put("name", actionName);
		actionMap.put("data", dataMap);
		return actionMap;
	}

	private Map<String, Object> buildOutputCommand(String outputCommand) {
		// Commands without a target send an empty arg1.
		return buildCommand(outputCommand, "");
	}
	/**
	 * Builds {"command": name, "params": {"arg1": target, "arg2": ""}}, which queryOutput wraps
	 * under "output".
	 */
	private Map<String, Object> buildCommand(String outputCommand, String target) {

		Map<String, Object> paramsMap = new HashMap<String, Object>();

		paramsMap.put("arg1", target);
		paramsMap.put("arg2", "");


		Map<String, Object> actionMap = new HashMap<String, Object>();

		actionMap.put("command", outputCommand);
		actionMap.put("params", paramsMap);

		return actionMap;
	}


	/**
	 * Each predicate maps a JavaScript reply to a boolean through isOutputTrue, which gives false
	 * while the page is not loaded.
	 */
	public boolean isElementChecked(String target) throws Exception {
		return isOutputTrue("output-elementChecked", target);
	}

	public boolean isElementPresent(String target) throws Exception {
		return isOutputTrue("output-elementPresent", target);
	}

	public boolean isElementVisible(String target) throws Exception {
		return isOutputTrue("output-elementVisible", target);
	}

	public boolean isElementReadyForAction(String target) throws Exception {
		return isOutputTrue("output-elementReadyForAction", target);
	}

	public boolean isTextPresent(String text) throws Exception {
		return isOutputTrue("output-textPresent", text);
	}

	public String getHtmlSource() throws Exception {
		return queryOutput("output-htmlSource");
	}

	/**
	 * The value is URL-encoded as UTF-8 before it is passed to the evaluator, e.g. "a b&c" becomes
	 * "a+b%26c"; an empty value stays empty.
	 */
	public void setInputValue(String target, String value) throws Exception {
		TTAUTJavaScriptEvaluator.getInstance().setInputValue(getView(), target, URLEncoder.encode(value, "UTF-8"));
	}

	public String getInputValue(String target) throws Exception {
		return queryOutput("output-inputValue", target);
	}

	public String getElementText(String elementID)
			throws Exception {
		return queryOutput("output-elementText", elementID);
	}

	public String getAlert() throws Exception {
		return queryOutput("output-alert");
	}

	public String getConfirmation() throws Exception {
		return queryOutput("output-confirmation");
	}

	public String getPrompt() throws Exception {
		return queryOutput("output-prompt");
	}

	public String getBodyText() throws Exception {
		return queryOutput("output-bodyText");
	}

	public String getCookies() throws Exception {
		return queryOutput("output-cookie");
	}

	public String getCookieByName(String cookieName) throws Exception {
		return queryOutput("output-cookieByName", cookieName);
	}

	/**
	 * Declared as Object, but the value always comes from queryOutput and so is a String.
	 */
	public Object getEval(String jsExpression) throws Exception {
		return queryOutput("output-eval", jsExpression);
	}

	public String getInnerHTML(String cssSelector) throws Exception {
		return queryOutput("output-innerHTML", cssSelector);
	}

	public String getLocation() throws Exception {
		return queryOutput("output-location");
	}

	public String getTitle() throws Exception{
		return queryOutput("output-title");
	}

	public String getXpathCount(String xpath) throws Exception{
		return queryOutput("output-xpathCount", xpath);
	}

	public String getAllElementText(String target) throws Exception{
		return queryOutput("output-allElementText",  target);
	}

	public String getAllAttributeValue(String target) throws Exception{
		return queryOutput("output-allAttributeValue", target);
	}

	public String getAttributeValue(String attributeName) throws Exception{
		return queryOutput("output-attributeValue", attributeName);
	}

	/**
	 * Only a reply equal to "true", ignoring case, gives true; "", "false" or any other text gives
	 * false. The WebViewNotLoaded exception is turned into false so that checks made during page
	 * load read as not present. Other driver exceptions propagate.
	 */
	private boolean isOutputTrue(String commandName, String ... target) throws Exception{
		boolean result = false;
		try{
			String jsResult = queryOutput(commandName, target);
			result = jsResult.equalsIgnoreCase("true");
		}catch(TouchTestDriverException exc){
			if("TouchTestDriverException.WebViewNotLoaded" == exc.getMessageID()){
				return false;
			}else{
				throw exc;
			}
		}
		return result; 
	}

	/**
	 * Passes any command name through unchanged, so callers can issue output commands that have no
	 * dedicated method.
	 */
	public String getAccessorOutput(String commandName, String target) throws Exception{
		return queryOutput(commandName, target);
	}

	/**
	 * Supports zero or one argument; any other count throws CommandNotSupported. Example: getTitle
	 * sends {"output": {"command": "output-title", "params": {"arg1": "", "arg2": ""}}}.
	 */
	private String queryOutput(String commandName, String ... target) throws Exception{
		Map<String, Object> command = new HashMap<String, Object>();
		Map<String, Object> properties = null;
		if(target.length == 1){
			properties = buildCommand(commandName, target[0]);
		}
		else if(target.length == 0){
			properties = buildOutputCommand(commandName);
		}
		if(properties != null){
			command.put("output", properties);
		}
		else{
			TTLog.log("The number of arguments passed (" + target.length + ") is not supported.");
			throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported");
		}
		performOutput(command);
		// When performOutput returns normally, "return" is set on every path, so this lookup finds
		// a value.
		return command.get("return").toString();
	}

}
