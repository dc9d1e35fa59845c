/*
 * Runs one automation task at a time against the app under test. handleTask reads the task's data
 * map and runs its stages in order: pre-action waits, the driver action, post-action waits, then
 * outputs, validations and property sets. The results, timings and error counts of all stages are
 * gathered into one response map. Every stage reports failures through recordError into two
 * IntHolder counters, and a fatal error from the pre-waits skips the action and the post-waits.
 * Elements are found by static finders that retry until the wait timeout, either by locator or by
 * XPath over an XML view hierarchy. Instance fields carry the pinned web view, the current web
 * view and the date-input state from one task to the next.
 */
package com.dalnonex.android.touchtest.automation;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTAppAction;
import com.dalnonex.android.touchtest.TTAppActionOutput;
import com.dalnonex.android.touchtest.TTClassHelper;
import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TTPlatform;
import com.dalnonex.android.touchtest.TTScreenShot;
import com.dalnonex.android.touchtest.TouchTestApi;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeKeyboardViewElement;
import com.dalnonex.android.touchtest.automation.elements.TTNativeWebViewElement;
import com.dalnonex.android.touchtest.automation.hud.TTAutomationHud;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.LocatorParser;
import com.dalnonex.android.touchtest.recording.listener.webkit.TTWebViewClientWrapper;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;
import com.dalnonex.android.touchtest.taskhandler.TTTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.TTViewChange;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.dalnonex.android.utils.BeanUtils;
import com.dalnonex.android.utils.TTUtils;
import com.dalnonex.android.utils.TTViewChangeListener;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlSerializer;

/**
 * Task handler used for automation sessions; the wait timeout, wait interval and interactive
 * timeout come from the base class, and the constructor can overwrite the first two from the
 * session settings.
 */
public class TTAutomationTaskHandler extends TTAbstractAutomationTaskHandler implements TTTaskHandler {
    /**
     * Start time of the value-comparison wait that is currently polling, in milliseconds; runWaits
     * sets it before each such loop and reports elapsed "time" from it. Because it is static,
     * every handler instance shares it.
     */
    public static long s_lastAliveTimeForGesture = 0;
    /**
     * Pause in milliseconds that waitForWebViewsInList adds after each full pass in which some web
     * view is still not ready.
     */
    private static final int defaultInterval = 500;
    /**
     * Output formats for HTML date-like inputs, chosen in SELECT_DATE by the input type last
     * clicked; these are shared static SimpleDateFormat objects, which keep mutable state, so
     * formatting assumes one task at a time.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * "YYYY" is the week-based year and "ww" the week number, so the result is the week-year, a
     * literal "-W", then a two-digit week, the form a week input expects.
     */
    private static final DateFormat weekFormat = new SimpleDateFormat("YYYY-'W'ww");
    static {
        // ISO 8601 weeks, as a week input takes them: they start on Monday, and week 1 holds the
        // year's first Thursday.
        weekFormat.getCalendar().setFirstDayOfWeek(Calendar.MONDAY);
        weekFormat.getCalendar().setMinimalDaysInFirstWeek(4);
    }
    /**
     * Year and month only, for month inputs.
     */
    private static final DateFormat monthFormat = new SimpleDateFormat("yyyy-MM");
    /**
     * Date and 24-hour time joined by a literal T, for datetime-local inputs.
     */
    private static final DateFormat dateTimeLocalFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");

    /**
     * Once SELECT_WEB_VIEW sets this, findWebViews returns only this view for every later web
     * action and web output of this handler; no code in this class resets it to null.
     */
    private TTNativeWebViewElement pinnedWebView; // This is set only when SELECT_WEB_VIEW is performed
    /**
     * Web view picked by the most recent search or locator match; SELECT actions reuse it while a
     * popup is open instead of searching again.
     */
    private TTNativeWebViewElement currentWebView;
    /**
     * Listener that sets TTAutomation's view-change flag; handleTask registers it only while the
     * action and post-action waits run, so a view-change wait sees changes caused by this task's
     * action.
     */
    private TTViewChangeListener viewChangeListener = new TTViewChangeListener() {
        @Override
        public void onViewChange() {
            TTAutomation.setViewChange(true);
        }
    };
    /**
     * Session settings; kept so handleTerminate can read the SessionID and pass the settings to
     * the device agent launch.
     */
    private Map<String, String> settings;

    /**
     * True after a web click on API 19 or newer that hit a date-like input; while set, the next
     * web click is performed as a native TAP, and SELECT_DATE clears it.
     */
    private boolean dateInputActive = false;
    /**
     * Type of the date-like input last clicked ("date", "time", "week", "month" or
     * "datetime-local"), or "" when the last web click was not on one; SELECT_DATE uses it to pick
     * the output format.
     */
    private String inputType = "";

    /**
     * Applies the optional WaitTimeout, WaitInterval and HUDEnabled settings; any setting that is
     * missing or empty leaves the base-class default in place.
     */
    public TTAutomationTaskHandler(final Map<String, String> settings) {
        this.settings = settings;

        // support the WaitTimeout setting
        String waitTimeout = settings.get("WaitTimeout");
        if (waitTimeout != null && !waitTimeout.isEmpty()) {
            // Integer.parseInt throws NumberFormatException for a non-numeric value, and that
            // exception leaves the constructor.
            setWaitTimeout(Integer.parseInt(waitTimeout));
        }
        // support the WaitInterval setting
        String waitInterval = settings.get("WaitInterval");
        if (waitInterval != null && !waitInterval.isEmpty()) {
            setWaitInterval(Integer.parseInt(waitInterval));
        }
        // support the HUDEnabled setting
        String hudEnabled = settings.get("HUDEnabled");
        // Only a case-insensitive "true" changes anything; any other value leaves the HUD setting
        // as it was.
        if (hudEnabled != null && !hudEnabled.isEmpty()) {
            if (hudEnabled.equalsIgnoreCase("true")) {
                setHudEnabled(true);
            }
        }
    }

    /**
     * Session attributes are ignored; all configuration comes from the settings map given to the
     * constructor.
     */
    @Override
    public void initWithSessionAttributes(String sessionAttributes) {
    }

    /**
     * Returns the action's response map with the result list of each stage, the error counts and a
     * statistics map attached. Counters and timings are local, so nothing but the instance fields
     * and static state carries over between calls.
     */
    @Override
    public Map<String,Object> handleTask(final String name, final Task task) {
        // A password's text is kept out of the log.
        final boolean hidesParams = name.toLowerCase().contains("password");
        TTLog.log("handleTask name=" + name + ", task=" + (hidesParams ? "(hidden)" : task));

        // The task data must be a map. Each of the five stage lists may be absent; a null list
        // skips that stage and leaves its result key null in the response.
        final Map<String, Object> driverAction = (Map<String, Object>) task.getData();
        final Collection<Map<String, Object>> preWaits = (Collection<Map<String, Object>>) driverAction.get("preActionWaits");
        final Collection<Map<String, Object>> postWaits = (Collection<Map<String, Object>>) driverAction.get("postActionWaits");
        final Collection<Map<String, Object>> validations = (Collection<Map<String, Object>>) driverAction.get("validations");
        final Collection<Map<String, Object>> outputs = (Collection<Map<String, Object>>) driverAction.get("outputs");
        final Collection<Map<String, Object>> propSets = (Collection<Map<String, Object>>) driverAction.get("propSets");

        TTLog.log("driverAction=" + (hidesParams ? "(hidden)" : driverAction));
        TTLog.log("preWaits=" + preWaits);
        TTLog.log("postWaits=" + postWaits);
        TTLog.log("validations=" + validations);
        TTLog.log("outputs=" + outputs);
        TTLog.log("propSets=" + propSets);

        Map<String, Object> driverActionResponse = null;
        Collection<Map<String, Object>> postActionWaitsResults = null;
        Collection<Map<String, Object>> outputsResults = null;
        Collection<Map<String, Object>> validationsResults = null;
        Collection<Map<String, Object>> propSetsResults = null;

        // Holders passed by reference into every stage, so errors counted while waiting decide
        // whether the action runs and whether error-only outputs are produced later.
        IntHolder totalErrors = new IntHolder();
        IntHolder fatalErrors = new IntHolder();

        // statistics
        long actionTime = 0;
        long validationsTime = 0;
        long outputsTime = 0;
        long propSetsTime = 0;
        // Start of the whole task, so totalTime also covers the pre-waits, which have no timer of
        // their own.
        long taskStartTime = System.currentTimeMillis();

        Collection<Map<String, Object>> preWaitsResults = null;
        if (preWaits != null) {
            preWaitsResults = runWaits(preWaits, totalErrors, fatalErrors);
        }

        // Don't perform the action or the post-waits if there's already a fatal error
        if (fatalErrors.value == 0) {
            // The flag is cleared before the listener is added, so only view changes from this
            // point on can satisfy a view-change post-wait.
            TTAutomation.setViewChange(false);
            TTViewChange.getInstance().addListener(viewChangeListener);
            long startTime = System.currentTimeMillis();
            // performDriverAction catches its own exceptions and records them, so control always
            // reaches the post-wait check.
            driverActionResponse = performDriverAction(name, driverAction, totalErrors, fatalErrors);
            actionTime = System.currentTimeMillis() - startTime;
            // Post-action waits run only if the action itself added no fatal error.
            if (postWaits != null && fatalErrors.value == 0) {
                TTLog.logInfo("KIM postWaits " + postWaits);

                postActionWaitsResults = runWaits(postWaits, totalErrors, fatalErrors);
                TTLog.logInfo("KIM postWaits passed");
            }
            // The listener is removed after the post-waits, so view changes from later stages or
            // tasks do not set the flag through this handler.
            TTViewChange.getInstance().removeListener(viewChangeListener);
        } else {
            // Empty map in place of an action response, so the stage results can still be attached
            // below; actionTime stays 0.
            driverActionResponse = new HashMap<String, Object>();
        }

        // Outputs, validations and property sets run even after a fatal error, in this order.
        // Error-only entries among them therefore see every error counted so far, including errors
        // from earlier entries of these lists.
        if (outputs != null) {
            long startTime = System.currentTimeMillis();
            outputsResults = runOutputs(outputs, totalErrors, fatalErrors);
            outputsTime = System.currentTimeMillis() - startTime;
        }

        if (validations != null) {
            long startTime = System.currentTimeMillis();
            // Validations go through the same routine as outputs, so their failures are also
            // recorded as record-only.
            validationsResults = runOutputs(validations, totalErrors, fatalErrors);
            validationsTime = System.currentTimeMillis() - startTime;
        }

        if (propSets != null) {
            long startTime = System.currentTimeMillis();
            propSetsResults = runOutputs(propSets, totalErrors, fatalErrors); // same method
            propSetsTime = System.currentTimeMillis() - startTime;
        }

        long totalTime = System.currentTimeMillis() - taskStartTime;

        // Timings in milliseconds, stored as strings. For example, pre-waits of 300 ms and an
        // action of 200 ms with no other stages give actionTime "200" and a totalTime of at least
        // "500".
        Map<String,Object> stat = new HashMap<>();
        stat.put("actionTime", Long.toString(actionTime));
        stat.put("validationsTime", Long.toString(validationsTime));
        stat.put("outputsTime", Long.toString(outputsTime));
        stat.put("propSetsTime", Long.toString(propSetsTime));
        stat.put("totalTime", Long.toString(totalTime));

        driverActionResponse.put("preActionWaits", preWaitsResults);
        driverActionResponse.put("postActionWaits", postActionWaitsResults);
        driverActionResponse.put("validations", validationsResults);
        driverActionResponse.put("outputs", outputsResults);
        driverActionResponse.put("propSets", propSetsResults);
        // Counts are reported as decimal strings, such as "1" and "0" for one record-only error.
        driverActionResponse.put("totalErrors", Integer.toString(totalErrors.value));
        driverActionResponse.put("fatalErrors", Integer.toString(fatalErrors.value));
        driverActionResponse.put("statistics", stat);

        // The HUD is hidden at the end of every task, whatever the outcome.
        TTAutomationHud.hide();

        // class name of the JSON response type
        if (TouchTestDriver.getInstance().isTouchTestWeb()) {
            driverActionResponse.put("@class", "com.dalnonex.common.conductor.driveractions.BrowserActionResponse");
        } else {
            driverActionResponse.put("@class", "com.dalnonex.common.conductor.driveractions.AppActionResponse");
        }

        return driverActionResponse;
    }

    @Override
    public void handleTerminate() {
        // Removes the session and launches the device agent
        String sessionID = settings.get("SessionID");

        TTSessionDictionary.getSharedManager().removeObjectForKey(sessionID);

        TTLog.log("Terminating the automation session. This may cause the app to exit.");
        TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(this.settings, TTActivityManager.getInstance().getCurrentActivity().getActivity());
    }

    /**
     * Returns the pinned web view if there is one, otherwise the first web view found; as a side
     * effect, currentWebView is set to that view.
     */
    public TTNativeWebViewElement getSelectedWebView(boolean mustBeVisible) throws Exception {
        return findWebViews(mustBeVisible).get(0);
    }

    /**
     * Returns a list with the pinned view when one is set; otherwise it searches for views whose
     * class is a kind of android.webkit.WebView. The 5000 passed below is the retry interval, and
     * the total wait is the wait timeout, so a 20000 ms timeout allows about five tries.
     */
    private List<TTNativeWebViewElement> findWebViews(boolean mustBeVisible) throws Exception {
        List<TTNativeWebViewElement> webViews;
        if (pinnedWebView != null) {
            // SELECT_WEB_VIEW was performed previously to pin a web view
            currentWebView = pinnedWebView;
            webViews = new ArrayList<TTNativeWebViewElement>();
            webViews.add(currentWebView);
        } else {
            // SELECT_WEB_VIEW was not performed; find the web view using a class locator
            webViews = findWebViewWithWaitInList("kindof=android.webkit.WebView", 5000, mustBeVisible);
            currentWebView = webViews.get(0);
        }
        return webViews;
    }

    /**
     * Works in two phases: the first switch locates what the action needs, so a missing element
     * fails early; the second switch performs the action. Any exception from either phase is
     * logged, shown on the HUD and recorded with the action's failureAction. The response map then
     * holds only an "error" entry, or nothing on success.
     */
    private Map<String, Object> performDriverAction(String name, Map<String, Object> driverAction, IntHolder totalErrors,
                                                    IntHolder fatalErrors) {
        TTLog.log("performDriverAction [actionName=" + name + "]");
        // The same action name can map to different actions for TouchTest Web and for native or
        // hybrid apps.
        TTAppAction action = TTAppAction.getAppActionFromString(name,
            (TouchTestDriver.getInstance().isTouchTestWeb() ? TTPlatform.TOUCHTEST_WEB : TTPlatform.NATIVE_AND_HYBRID));
        Map<String, Object> driverActionResponse = null;

        // Applies only in TouchTest Web on API 19 or newer, and only while an earlier click left
        // dateInputActive set. The click then takes the TAP path, locating the element natively in
        // the first switch.
        if (TouchTestDriver.getInstance().isTouchTestWeb() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                dateInputActive && (action == TTAppAction.TTW_WEB_CLICK || action == TTAppAction.HYBRID_WEB_CLICK)) {
            // make sure we're using the correct action for Date Picker input type events since
            // the script may have used webClick action by default
            action = TTAppAction.TAP;
        }

        // A null failureAction, or any value other than "record-only", makes a failure of this
        // action fatal.
        String failureAction = (String) driverAction.get("failureAction");
        // params must be present; arg1 to arg4 may each be null, and arg1 becomes the locator.
        Map<String, String> params = (Map<String, String>) driverAction.get("params");
        final boolean hidesParams = name.toLowerCase().contains("password");
        TTLog.log("params=" + (hidesParams ? "(hidden)" : params));
        String param1 = params.get("arg1");
        String param2 = params.get("arg2");
        String param3 = params.get("arg3");
        String param4 = params.get("arg4");
        String locator = Locator.parse(param1).getPrimaryValue();
        driverActionResponse = new HashMap<String, Object>();

        TTAutomation automation = null;
        TTNativeElement targetElement = null;
        TTNativeWebViewElement webViewElement = null;
        // The HUD shows the locator being searched before any wait starts.
        TTAutomationHud.search(locator);
        try {
            // Do the locator search first only for driver actions that need it, so that we can fail early with a reasonable error message.
            switch (action) {
                // Actions in this group get only a TTAutomation object. Actions that have no case
                // in this switch, such as HYBRID_WEB_OPEN, SELECT_WEB_VIEW and NO_OP, leave
                // automation, targetElement and webViewElement null, and must find what they need
                // in the second switch.
                case BACK:
                case CAPS_LOCK_ON:
                case DISMISS:
                case FORWARD:
                case HYBRID_WEB_KEYBOARD_RETURN:
                case HYBRID_WEB_KEYBOARD_TAB:
                case KEY_PRESS:
                case MENU:
                case REFRESH:
                case RESET_APP_STATE:
                case SELECT_DATE:
                case SELECT_ITEM:
                case SET_LANDSCAPE_LEFT:
                case SET_LANDSCAPE_RIGHT:
                case SET_ORIENTATION:
                case SET_PORTRAIT_UPSIDEDOWN:
                case SET_PORTRAIT:
                case SHAKE:
                case TTW_WEB_SET_ORIENTATION:
                    automation = new TTAutomation(); // no element needed before these
                    break;
                case HYBRID_WEB_CLICK:
                case HYBRID_WEB_DOUBLE_CLICK:
                case HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT:
                case HYBRID_WEB_DRAG_AND_DROP:
                case HYBRID_WEB_PAN:
                case HYBRID_WEB_SCROLL:
                case HYBRID_WEB_SELECT_FRAME:
                case HYBRID_WEB_TOUCH_UP:
                case HYBRID_WEB_TYPE_PASSWORD:
                case HYBRID_WEB_TYPE:
                case TTW_WEB_CLICK:
                case TTW_WEB_DOUBLE_CLICK:
                case TTW_WEB_DRAG_AND_DROP_TO_OBJECT:
                case TTW_WEB_DRAG_AND_DROP:
                case TTW_WEB_SCROLL:
                case TTW_WEB_SELECT_FRAME:
                case TTW_WEB_TOUCH_UP:
                case TTW_WEB_TYPE_PASSWORD:
                case TTW_WEB_TYPE:
                    // The candidate web views must be visible. All of them are waited on until
                    // ready before any locator search runs inside them.
                    List<TTNativeWebViewElement> webViews = findWebViews(true);
                    waitForWebViewsInList(webViews, getWaitInterval());
                    // Find the correct webview - all actions allow a sentinel value of "" to indicate this should occur on the first webview present
                    if (locator == null || locator.isEmpty()) {
                        // Choose the first webview, it'll do.
                        webViewElement = webViews.get(0);
                    } else {
                        // Get a polished, ready for action webview which contains at least one element matching the locator.
                        currentWebView = waitForWebElementFromList(locator, webViews);
                        webViewElement = currentWebView;
                    }
                    break;
                case HYBRID_WEB_SELECT:
                case TTW_WEB_SELECT:
                    Thread.sleep(500); // wait 0.5 second before checking for a popup window
                    // If a popup is open, the select runs on the same web view as the previous
                    // action, without waiting or searching again.
                    if (currentWebView != null && TTActivityManager.getInstance().getCurrentActivity().getPopup() != null) {
                        webViewElement = currentWebView;
                    } else {
                        // No popup or no current web view; start from scratch
                        webViews = findWebViews(true);
                        waitForWebViewsInList(webViews, getWaitInterval());
                        // Find the correct webview - all actions allow a sentinel value of "" to indicate this should occur on the first webview present
                        if (locator == null || locator.isEmpty()) {
                            // Choose the first webview, it'll do.
                            webViewElement = webViews.get(0);
                        } else {
                            // Get a polished, ready for action webview which contains at least one element matching the locator.
                            currentWebView = waitForWebElementFromList(locator, webViews);
                            webViewElement = currentWebView;
                        }
                    }
                    break;
                case HYBRID_WEB_RUN_SCRIPT:
                case TTW_WEB_RUN_SCRIPT:
                    // Scripts run on the pinned or first visible web view, once it is ready.
                    webViewElement = getSelectedWebView(true);
                    waitForWebView(webViewElement, getWaitInterval());
                    // Don't need to pick the right web element
                    break;
                case DOUBLE_TAP:
                case LONG_PRESS:
                case MULTI_TOUCH:
                case PAN:
                case PINCH:
                case ROTATE:
                case SET_MAP_REGION:
                case SWIPE:
                case TAP:
                case TAPPAN:
                case TTW_WEB_PAN:
                    // The web path depends on the raw name "pan" in TouchTest Web mode, not on the
                    // action value; the element search only waits for the locator and does not
                    // change currentWebView.
                    if (name.equalsIgnoreCase("pan") && TouchTestDriver.getInstance().isTouchTestWeb()) {
                        webViewElement = getSelectedWebView(true);
                        waitForWebView(webViewElement, getWaitInterval());
                        if (locator != null && locator.length() > 0) {
                            waitForWebElement(locator, webViewElement);
                        }
                        break;
                    }
                    // With no locator, the gesture is aimed at the root element of the view
                    // hierarchy.
                    if (locator == null || locator.equals("")) {
                        targetElement = TTNativeElement.rootElement();
                    } else {
                        targetElement = findElementWithWait(locator, getWaitInterval(), true);
                    }
                    break;
                case KEYBOARD_RETURN:
                    if (locator != null && !locator.equals("")) {
                        // Only wait if the locator is present. Just like select item
                        targetElement = findElementWithWait(locator, getWaitInterval(), true);
                    }
                    automation = new TTAutomation();
                    break;
                case PINCH_CLOSED:
                case PINCH_OPEN:
                case PRECISION_PINCH:
                case PRECISION_ROTATE:
                case ROTATE_LEFT:
                case ROTATE_RIGHT:
                case SCROLL_TO_VISIBLE:
                case SCROLL:
                case SELECT_PAGE:
                case SELECT_SEGMENT:
                case SET_SLIDER:
                case SET_STEPPER:
                case SET_SWITCH:
                case TYPE:
                    // These actions require a visible element; findElementWithWait throws
                    // ElementNotFound or ElementNotVisible after the wait timeout.
                    targetElement = findElementWithWait(locator, getWaitInterval(), true);

                    // hide the keyboard if another view owns it
                    TouchTestDriver driver = TouchTestDriver.getInstance();
                    // If another view owns the soft keyboard, it is hidden and ownership cleared
                    // before acting on the target, so the keyboard does not cover the target or
                    // take its input.
                    if (targetElement != null && driver.getKeyboardOwner() != null && targetElement.getView() != driver.getKeyboardOwner()) {
                        final InputMethodManager imm = (InputMethodManager) TTActivityManager.getInstance().getCurrentActivity().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(driver.getKeyboardOwner().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        driver.setKeyboardOwner(null);
                    }
                    break;
            }
            // The HUD switches from the search display to the action name only after the element
            // has been found.
            TTAutomationHud.action(name);
            // param2 is left out of the log for password actions, because it holds the typed text.
            TTLog.log("Action: " + action + "[locator=" + locator + ", param2=" + (hidesParams ? "(hidden)" : param2) + ", param3=" + param3 + ", param4=" + param4 + "]");
            switch (action) {
                case BACK:
                    // The web view methods run on the UI thread; webElement is a final copy,
                    // because the anonymous Runnable can capture only final or effectively final
                    // locals.
                    if (TouchTestDriver.getInstance().isTouchTestWeb()) {
                        webViewElement = getSelectedWebView(true);
                        final TTNativeWebViewElement webElement = webViewElement;
                        TouchTestHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webElement.webBack();
                            }
                        });
                        break;
                    } else {
                        automation.back();
                        break;
                    }
                case CAPS_LOCK_ON:
                    automation.capsLockOn();
                    break;
                case DISMISS:
                    automation.dismiss();
                    break;
                case DOUBLE_TAP:
                    // A param2 starting with "[2,[[" is a multi-touch payload and is passed
                    // through unchanged.
                    if (param2 != null && param2.startsWith("[2,[[")) {
                        // multi-touch double tap
                        targetElement.multitouch(param2);
                    } else {
                        // A plain double tap is a tap with a tapCount option of "2" on the element
                        // found in the first switch.
                        Map<String, String> options = new HashMap<String, String>();
                        options.put("tapCount", String.valueOf(2));
                        targetElement.tapWithOptions(options);
                    }
                    break;
                case FORWARD:
                    // Outside TouchTest Web, FORWARD does nothing.
                    if (TouchTestDriver.getInstance().isTouchTestWeb()) {
                        webViewElement = getSelectedWebView(true);
                        final TTNativeWebViewElement webElement = webViewElement;
                        TouchTestHelper.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webElement.webForward();
                            }
                        });
                        break;
                    }
                    break;
                case HYBRID_WEB_CLICK:
                case TTW_WEB_CLICK:
                    String clickedInputType = null;
                    HashMap<String, String> options = new HashMap<String, String>();
                    // param3, when present, is a JSON object whose entries become the
                    // string-valued tap options.
                    if (param3 != null && !param3.isEmpty()) { // tap options support
                        TTUtils.addJSONObjectToMapValueString(param3, options);
                    }
                    clickedInputType = webViewElement.webClick(locator, options);
                    // The clicked input's type decides the date state. Clicking an input of type
                    // "week" sets dateInputActive and inputType "week", so the next web click
                    // becomes a TAP and SELECT_DATE formats with weekFormat. Any other type resets
                    // inputType to "".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        dateInputActive = isDateInputType(clickedInputType);
                        if (dateInputActive == false) {
                            inputType = "";
                        } else {
                            inputType = clickedInputType;
                        }
                    }
                    Thread.sleep(500); // keep a 0.5 second wait time
                    break;
                case HYBRID_WEB_DOUBLE_CLICK:
                case TTW_WEB_DOUBLE_CLICK:
                    webViewElement.webDoubleClick(locator);
                    break;
                case HYBRID_WEB_DRAG_AND_DROP_TO_OBJECT:
                case TTW_WEB_DRAG_AND_DROP_TO_OBJECT:
                    webViewElement.webDragAndDropToObject(locator, param2);
                    break;
                case HYBRID_WEB_DRAG_AND_DROP:
                case TTW_WEB_DRAG_AND_DROP:
                    webViewElement.webDragAndDrop(locator, param2);
                    break;
                case HYBRID_WEB_KEYBOARD_RETURN:
                case KEYBOARD_RETURN:
                    automation.keyboardReturn(targetElement, param2);
                    break;
                case HYBRID_WEB_KEYBOARD_TAB:
                    automation.keyboardTab(targetElement, param2);
                    break;
                case HYBRID_WEB_OPEN:
                case TTW_WEB_OPEN:
                    // This action has no case in the first switch, so it fetches its own web view
                    // here; an empty locator makes it a no-op.
                    webViewElement = getSelectedWebView(true);
                    if (webViewElement != null && locator != null && locator.length() > 0) {
                        webViewElement.webOpen(locator);
                    }
                    break;
                case HYBRID_WEB_PAN:
                    webViewElement.webPan(locator, param2, param3);
                    break;
                case HYBRID_WEB_RUN_SCRIPT:
                case TTW_WEB_RUN_SCRIPT:
                    webViewElement.webRunScript(locator);
                    break;
                case HYBRID_WEB_SCROLL:
                case TTW_WEB_SCROLL:
                    webViewElement.webScroll(locator, param2, param3);
                    break;
                case HYBRID_WEB_SELECT_FRAME:
                case TTW_WEB_SELECT_FRAME:
                    webViewElement.webSelectFrame(locator);
                    break;
                case HYBRID_WEB_SELECT:
                case TTW_WEB_SELECT:
                    webViewElement.webSelect(locator, param2);
                    break;
                case HYBRID_WEB_TOUCH_UP:
                case TTW_WEB_TOUCH_UP:
                    webViewElement.webTouchUp(locator);
                    break;
                case HYBRID_WEB_TYPE_PASSWORD:
                case TTW_WEB_TYPE_PASSWORD:
                    webViewElement.webTypePassword(locator, param2);
                    break;
                case HYBRID_WEB_TYPE:
                case TTW_WEB_TYPE:
                    webViewElement.webType(locator, param2);
                    break;
                case KEY_PRESS:
                    // The key comes from param2. With no locator, known names, PreIme key codes
                    // and other non-empty values are sent to the keyboard. With a locator, the
                    // element is located and, if it is a keyboard view, the key goes to it.
                    if (param2 == null) {
                        TTLog.log("No key value found for keyPress. Was \"null\", expected some value.");
                    } else if (locator == null || locator.isEmpty()) {
                        // See if param2 uses a known key name (e.g. "Return-Key")
                        if (param2.equals("Return-Key")) {
                            automation.keyboardReturn(targetElement, param2);
                        } else if (param2.equals("Tab-Key")) {
                            automation.keyboardTab(targetElement, param2);

                        } else if (param2.endsWith(",PreIme")) {
                            // see if param2 is a PreIme key code (e.g. "4,PreIme" for the back key)
                            String keyString = param2.substring(0, param2.indexOf(",PreIme")).trim();
                            int keyCode = KeyEvent.KEYCODE_BACK;
                            try {
                                keyCode = Integer.parseInt(keyString);
                            } catch (NumberFormatException nfe) {
                                // defaults to back key
                            }
                            automation.keyPressPreIme(keyCode);

                        } else if (!param2.isEmpty()) {
                            TTAutomation.keyPress(param2);

                        } else {
                            // If the param is empty, it isn't an error. It just makes this a NOP.
                            TTLog.log("Ignoring keyPress value \"" + param2 + "\".");
                        }
                    } else {
                        // Located here rather than in the first switch, because KEY_PRESS is in
                        // the group that only creates a TTAutomation.
                        TTNativeElement nativeElement = findElementWithWait(locator, getWaitInterval(), true);
                        if (nativeElement instanceof TTNativeKeyboardViewElement) {
                            TTNativeKeyboardViewElement keyboardElement = (TTNativeKeyboardViewElement)nativeElement;
                            keyboardElement.keyPress(param2);

                        } else {
                            // Not a keyboard view; send the key directly to the keyboard
                            TTLog.log("Ignoring keyPress locator \"" + locator + "\". Directly sending  key \"" + param2 + "\" to keyboard.");
                            TTAutomation.keyPress(param2);
                        }
                    }
                    break;
                case LONG_PRESS:
                    // dimension options for tap
                    options = new HashMap<>();
                    // long press timeout plus 10%
                    float duration = 1.1F * ViewConfiguration.getLongPressTimeout();
                    // For example, a 500 ms long-press timeout gives 550.0, sent in seconds (the
                    // unit of the tap option) as the string "0.55".
                    options.put("duration", String.valueOf(duration / 1000));
                    targetElement.tapWithOptions(options);
                    break;
                case MENU:
                    automation.menu();
                    break;
                case MULTI_TOUCH:
                case TAPPAN:
                    targetElement.multitouch(param2);
                    break;
                case PAN:
                case TTW_WEB_PAN:
                    // In this branch param3 must be non-null; a null makes startsWith throw, and
                    // the exception is recorded as the action's error. A payload starting with
                    // "[2,[" goes to multitouch on the web view, and any unlisted form goes to
                    // webPan.
                    if (name.equalsIgnoreCase("pan") && TouchTestDriver.getInstance().isTouchTestWeb()) {
                        if (param3.startsWith("[0,[")) { // single touch
                            int endIndex = param3.indexOf("],");
                            String portion0 = param3.substring("[0,[".length(), endIndex);
                            String portion1 = param3.substring(endIndex + 2, param3.length());
                            String modifiedPanParams = "[" + portion1;

                        } else if (param3.startsWith("[1,[")) { // notify start/end touch
                        } else if (param3.startsWith("[2,[")) { // multi-touch
                            webViewElement.multitouch(param3);
                        } else {
                            webViewElement.webPan(locator, param2, param3);
                        }
                        break;
                    }
                    // Native pan: param3 starting with "[2,[[" is multi-touch. Otherwise param4
                    // holds JSON pan options and param3 holds touch-move options; when param3 is
                    // blank, param2 is an offset whose meaning depends on offsetMode.
                    if (param3 != null && param3.startsWith("[2,[[")) {
                        // multi touch
                        targetElement.multitouch(param3);
                    } else {
                        options = new HashMap<String, String>();
                        if (param4 != null && !param4.isEmpty()) {
                            TTUtils.addJSONObjectToMapValueString(param4, options);
                        }
                        if (param3 != null && !param3.trim().isEmpty()) {
                            // touchmove options support
                            if (param3.startsWith("[0,[")) { // single touch
                                int endIndex = param3.indexOf("],");
                                String portion0 = param3.substring("[0,[".length(), endIndex);
                                String portion1 = param3.substring(endIndex + 2, param3.length());
                                String modifiedPanParams = "[" + portion1;

                            } else if (param3.startsWith("[1,[")) { // notify start/end touch
                            } else if (param3.startsWith("[2,[")) { // multi-touch
                                targetElement.multitouch(param3);
                            } else {
                                targetElement.pan(param2, param3);
                            }
                        } else {
                            // offsetMode comes from the param4 options; missing or empty means
                            // relative, so param2 is passed as is.
                            String offsetMode = options.get("offsetMode");
                            if (offsetMode == null || offsetMode.isEmpty())
                                offsetMode = "relative"; // default to relative
                            // For a 200x100 view with no scroll, the drawing rect is
                            // (0,0,200,100), so its centre is (100,50). A param2 of "150.7,20"
                            // becomes the point (150,20), since the cast truncates, and the offset
                            // "50,-30". The coordinates are in the view's drawing space, not the
                            // screen.
                            if (offsetMode.equalsIgnoreCase("ABSOLUTE")) {
                                // convert the absolute coordinates into an offset from the element's center
                                Rect elementFrame = new Rect();
                                targetElement.getView().getDrawingRect(elementFrame);
                                String[] panMapping = param2.split(",");
                                Point panAbsoluteCoord = new Point(
                                        (int) Float.parseFloat(panMapping[0]),
                                        (int) Float.parseFloat(panMapping[1])
                                );
                                int deltaX = panAbsoluteCoord.x - elementFrame.centerX();
                                int deltaY = panAbsoluteCoord.y - elementFrame.centerY();
                                param2 = deltaX + "," + deltaY;
                            }
                            targetElement.pan(param2); // default pan with no touchMove options
                        }
                    }
                    break;
                case PINCH:
                case PRECISION_PINCH:
                    // A non-empty param3 carries the touch data for a precision pinch; otherwise
                    // param2 alone describes the pinch.
                    if (param3 != null && !param3.isEmpty()) {
                        // local multi-touch for precision pinch
                        targetElement.pinch(param2, param3);
                    } else {
                        targetElement.pinch(param2);
                    }
                    break;
                case PINCH_CLOSED:
                case PINCH_OPEN:
                    targetElement.pinch(param2);
                    break;
                case PRECISION_ROTATE:
                case ROTATE:
                    if (param3 != null && !param3.isEmpty()) {
                        // local multi-touch for precision rotate
                        targetElement.rotate(Float.parseFloat(param2),param3);
                    } else {
                        targetElement.rotate(Float.parseFloat(param2));
                    }
                    break;
                case REFRESH:
                    if (TouchTestDriver.getInstance().isTouchTestWeb()) {
                        // for webviews, a refresh reloads the page
                        webViewElement = getSelectedWebView(true);
                        refreshWebView(webViewElement);
                    }
                    break;
                case RESET_APP_STATE:
                    TTAutomation.resetAppState();
                    break;
                case ROTATE_LEFT:
                    // The sign of param2 is ignored: "-90" rotates by 90 for ROTATE_LEFT and by
                    // -90 for ROTATE_RIGHT.
                    targetElement.rotate( Math.abs(Float.parseFloat(param2)) );
                    break;
                case ROTATE_RIGHT:
                    targetElement.rotate( -1f * Math.abs(Float.parseFloat(param2)) );
                    break;
                case SCROLL_TO_VISIBLE:
                    targetElement.scrollToVisible(param2, param3);
                    break;
                case SCROLL:
                    targetElement.scroll(param2);
                    break;
                case SELECT_DATE:
                    // Only supported on TouchTest Web
                    if (!TouchTestDriver.getInstance().isTouchTestWeb()) {
                        throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", name);
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // Tap the date picker's Set (or Clear) button
                        String text = "text=Set";
                        if (param2 != null && !param2.isEmpty()) {
                            final String DATETIME_FORMAT = "yyyy-MM-dd hh:mm:ss a";
                            final DateFormat df = new SimpleDateFormat(DATETIME_FORMAT);
                            // param2 must match "yyyy-MM-dd hh:mm:ss a", a 12-hour clock with an
                            // AM/PM marker; a ParseException is recorded as the error. When
                            // inputType is "" or another type, param2 stays in this input pattern.
                            Date date = df.parse(param2);

                            if (inputType.equals("date")) {
                                param2 = dateFormat.format(date);
                            } else if (inputType.equals("time")) {
                                param2 = timeFormat.format(date);
                            }  else if (inputType.equals("week")) {
                                param2 = weekFormat.format(date);
                            } else if (inputType.equals("month")) {
                                param2 = monthFormat.format(date);
                            } else if (inputType.equals("datetime-local")) {
                                param2 = dateTimeLocalFormat.format(date);
                            }
                        } else {
                            text = "text=Clear";
                        }
                        // The Set or Clear button is found by its text and tapped with the
                        // optional JSON tap options from param3.
                        TTNativeElement pickerButton = findElementWithWait(text, getWaitInterval(), true);
                        if (pickerButton != null) {
                            final HashMap<String, String> tapOptions = new HashMap<>();
                            if (param3 != null && !param3.isEmpty()) {
                                // tap options support
                                TTUtils.addJSONObjectToMapValueString(param3, tapOptions);
                            }
                            pickerButton.tapWithOptions(tapOptions);
                        }

                        // Clearing the flag stops later web clicks from being rewritten to TAP;
                        // inputType keeps its value until the next web click.
                        dateInputActive = false;
                    }
                    // The value is written into the located input in every case; on APIs before
                    // 19, param2 is passed exactly as received.
                    getSelectedWebView(true).setInputValue(locator, param2);
                    break;
                case SELECT_ITEM:
                    automation.selectItem(locator);
                    break;
                case NO_OP:
                case SELECT_PAGE:
                case SELECT_SEGMENT:
                    // nothing to do
                    break;
                // The pinned view sticks for all later web actions and outputs of this handler. A
                // locator matching a view that is not a web view fails with WebViewNotFound.
                case SELECT_WEB_VIEW:
                    TTNativeElement targetWebViewElement = findElementWithWait(locator, getWaitInterval(), true);
                    if (targetWebViewElement instanceof TTNativeWebViewElement) {
                        pinnedWebView = (TTNativeWebViewElement)targetWebViewElement;
                    } else {
                        throw new TouchTestDriverException("TouchTestDriverException.WebViewNotFound");
                    }
                    break;
                case SET_LANDSCAPE_LEFT:
                    // "Left" maps to reverse landscape and "right" to normal landscape.
                    automation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case SET_LANDSCAPE_RIGHT:
                    automation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case SET_MAP_REGION:
                    targetElement.setMapRegion(param2, param3);
                    break;
                case SET_ORIENTATION:
                case TTW_WEB_SET_ORIENTATION:
                    // For these actions the orientation comes as a string in arg1, through the
                    // parsed locator.
                    automation.setOrientation(locator);
                    break;
                case SET_PORTRAIT_UPSIDEDOWN:
                    automation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case SET_PORTRAIT:
                    automation.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case SET_SLIDER:
                    targetElement.setSlider(param2);
                    break;
                case SET_STEPPER:
                    // A stepper is set through the element's picker setter.
                    targetElement.setPicker(param2);
                    break;
                case SET_SWITCH:
                    targetElement.setSwitch(param2);
                    break;
                case SHAKE:
                    automation.shake();
                    break;
                case SWIPE:
                    // A non-empty param3 carries multi-touch data; else param2 describes the
                    // swipe, and with both empty the action succeeds without touching anything.
                    if (param3 != null && !param3.isEmpty()) {
                        // local multi-touch for swipe
                        targetElement.swipe(param2, param3);
                    } else if (param2 != null && !param2.isEmpty()) {
                        targetElement.swipe(param2);
                    } else {
                        // empty param, we should not fail for this
                    }
                    break;
                case TAP:
                    options = new HashMap<String, String>();
                    if (param3 != null && !param3.isEmpty()) { // tap options support
                        TTUtils.addJSONObjectToMapValueString(param3, options);
                    }
                    targetElement.tapWithOptions(options);
                    break;
                case TYPE:
                    targetElement.type(param2);
                    break;
                // Actions with no case here fail with CommandNotRecognized, which the catch below
                // records like any other error.
                default:
                    TTLog.log("Unsupported action " + name);
                    throw new TouchTestDriverException("TouchTestDriverException.CommandNotRecognized", name);
            }
        } catch (Exception e) {
            // The exception message may be null, in which case the recorded error message is null
            // too.
            TTLog.logInfo("Failed to perform driver action.", e);
            TTAutomationHud.error(e.getMessage());
            String message = e.getMessage();
            recordError(driverActionResponse, message, failureAction, totalErrors, fatalErrors);
        }

        return driverActionResponse;
    }

    /**
     * Compares case-insensitively, so "Date" counts; null and every other type give false.
     */
    private boolean isDateInputType(final String type) {
        if (type != null && (type.equalsIgnoreCase("date") || type.equalsIgnoreCase("week") || type.equalsIgnoreCase("month") ||
                type.equalsIgnoreCase("time") || type.equalsIgnoreCase("datetime-local"))) {
            return true;
        }
        return false;
    }

    /**
     * Waits until the locator is present and ready in the given web view; the matching view is not
     * needed here, so the return value is dropped.
     */
    private void waitForWebElement(String locator, TTNativeWebViewElement webViewElement) throws Exception {
        TTLog.log("implicitWaitForWebElement <start>");
        ArrayList<TTNativeWebViewElement> webViews = new ArrayList<TTNativeWebViewElement>();
        webViews.add(webViewElement);
        TTLog.log("implicitWaitForWebElement calling inner method implicitWaitForWebElementFromList");
        waitForWebElementFromList(locator, webViews);
    }

    /**
     * Checks the views in list order and returns the first whose element is both present and
     * ready. Each view that misses costs one wait interval of sleep, so one pass over three
     * missing views sleeps three intervals. Callers pass non-empty lists; findWebViews never
     * returns an empty one.
     */
    private TTNativeWebViewElement waitForWebElementFromList(String locator, List<TTNativeWebViewElement> webViews) throws Exception {
        TTLog.log("implicitWaitForWebElementFromList <start>");
        long startTime = System.currentTimeMillis();
        while (true) {
            for (int i = 0; i < webViews.size(); i++) {
                TTNativeWebViewElement webViewElement = webViews.get(i);
                if (webViewElement.isElementPresent(locator)) {
                    if (webViewElement.isElementReadyForAction(locator)) {
                        TTLog.log("implicitWaitForWebElementFromList READY! (" + locator + ")");
                        return webViewElement;
                    } else {
                        // The timeout counts from the first check. The exception depends on the
                        // view checked when time runs out: ready-wait failures give
                        // AutomationWebElementNotReady, absent elements give ElementNotFound.
                        if ((System.currentTimeMillis() - startTime) >= getWaitTimeout()) {
                            throw new TouchTestDriverException("TouchTestDriverException.AutomationWebElementNotReady", locator);
                        }
                        TTLog.log("implicitWaitForWebElementFromList not ready (" + locator + "), waiting........");
                        try {
                            // An interruption is logged and the search continues; it does not end
                            // the wait.
                            Thread.sleep(getWaitInterval());
                        } catch (InterruptedException ie) {
                            TTLog.logInfo("Interrupted while implicitWaitForWebElementFromList ("+locator+")");
                        }
                    }
                } else {
                    if ((System.currentTimeMillis() - startTime) >= getWaitTimeout()) {
                        throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", locator);
                    }
                    TTLog.log("implicitWaitForWebElementFromList not present (" + locator + "), waiting........");
                    try {
                        Thread.sleep(getWaitInterval());
                    } catch (InterruptedException ie) {
                        TTLog.logInfo("Interrupted while implicitWaitForWebElementFromList ("+locator+")");
                    }
                }
            }
        }
    }

    /**
     * Returns one result map per wait, in input order, disabled waits included, so results line up
     * with the request list. The "disabled" and "negate" values are unboxed and must be present.
     * Errors are recorded with each wait's own failureAction.
     */
    private Collection<Map<String, Object>> runWaits(Collection<Map<String, Object>> waits, IntHolder totalErrors,
                                                     IntHolder fatalErrors) {
        Collection<Map<String, Object>> response = new ArrayList<Map<String, Object>>();
        Map<String, Object> wait;
        Iterator<Map<String, Object>> i = waits.iterator();

        while (i.hasNext()) {

            wait = i.next();
            Map<String, Object> eachWaitResponse = new HashMap<>();

            String name 				= (String)	wait.get("name");
            boolean disabled 			= (Boolean) wait.get("disabled");
            String failureAction 		= (String)	wait.get("failureAction");
            boolean negate 				= (Boolean) wait.get("negate");
            Map<String, String> params 	= (Map<String, String>) wait.get("params");

            // A disabled wait adds an empty map with no name, keeping the result list aligned.
            if (disabled) {
                TTLog.log("Wait \""+name+"\" is disabled; ignoring.");
                response.add(eachWaitResponse);
                continue;
            }

            TTLog.log(" KIM Performing Wait [name=" + name + ", failureAction=" +
                failureAction + ", negate=" + negate + "]...");
            TTAutomationHud.wait(name);
            eachWaitResponse.put("name", name);

            // arg1 is the delay in milliseconds; a non-numeric value throws NumberFormatException
            // out of runWaits. The reported "time" is arg1 as given, not the measured sleep.
            if (isTimeDelayWait(wait)) {
                String param1 = params.get("arg1");
                long timeToSleepMs = Long.parseLong(param1);

                try {
                    Thread.sleep(timeToSleepMs);
                } catch (InterruptedException ie) {
                    TTLog.logInfo("Interrupted while performing time delay \""+name+"\".", ie);
                }

                eachWaitResponse.put("time", param1);
                response.add(eachWaitResponse);
                continue;

            } else if (isViewChangeWait(wait)) {
                long waitStartTime = System.currentTimeMillis();
                long now;
                boolean viewChanged = false;

                do {

                    // In pre-action waits, handleTask has not yet cleared this flag for the
                    // current task, so the value left by earlier activity is what counts.
                    if (TTAutomation.didViewChange()) {
                        viewChanged = true;
                        break;
                    }

                    try {
                        Thread.sleep(getWaitInterval());
                    } catch (InterruptedException ie) {
                        TTLog.logInfo("Interrupted while performing wait \""+name+"\".", ie);
                    }

                    now = System.currentTimeMillis();
                    eachWaitResponse.put("time", String.valueOf(now - waitStartTime));
                } while (now - waitStartTime <= getWaitTimeout());

                if (!viewChanged) {
                    TTLog.log("An activity onCreate was not received; timeout exceeded.");
                    String message = new TouchTestDriverException("TouchTestDriverException.AutomationWaitTimeExceeded", getWaitTimeout()).getMessage();
                    recordError(eachWaitResponse, message, failureAction, totalErrors, fatalErrors);
                }

                response.add(eachWaitResponse);
                continue;

            } else if (isWebPageLoadWait(wait)) {
                long waitStartTime = System.currentTimeMillis();
                long now;
                boolean pageLoaded = false;
                do {
                    if (TTAutomation.didWebPageLoad()) {
                        pageLoaded = true;
                        break;
                    }

                    try {
                        Thread.sleep(getWaitInterval());
                    } catch (InterruptedException ie) {
                        TTLog.logInfo("Interrupted while performing wait \""+name+"\".", ie);
                    }

                    now = System.currentTimeMillis();
                    eachWaitResponse.put("time", String.valueOf(now - waitStartTime));
                } while (now - waitStartTime <= getWaitTimeout());

                if (!pageLoaded) {
                    TTLog.log("An activity onCreate was not received; timeout exceeded.");
                    String message = new TouchTestDriverException("TouchTestDriverException.AutomationWaitTimeExceeded", getWaitTimeout()).getMessage();
                    recordError(eachWaitResponse, message, failureAction, totalErrors, fatalErrors);
                }

                response.add(eachWaitResponse);
                continue;

            } else if (isNoOpWait(wait)) {
                response.add(eachWaitResponse);
                continue;
            }

            // Non-reserved Actions:
            // Loop this until match is found, or until waitTimeout is exceeded.

            TTWaitComparison comparison;

            // Boolean waits pass once the output value matches "true".
            if (isBooleanWait(wait)) {
                TTLog.log("Wait \""+name+"\" is a known boolean operation.");
                comparison = TTWaitComparison.comparisonWithExactValue("true");

            } else {
                // Inspect the parameters, knowing that the last parameter is the expected value
                // Parameters are 1-based, hence arg1 and so on..
                String expectedValue = params.get("arg"+params.size());

                if (expectedValue != null && !expectedValue.isEmpty()) {
                    TTLog.log("Wait \""+name+"\" comparing to \""+expectedValue+"\"");
                    // The expected value is interpreted as a comparison specification, not only an
                    // exact string.
                    comparison = TTWaitComparison.comparisonWithSpecification(expectedValue);

                } else {
                    TTLog.log("Wait \""+name+"\" has no comparison value; treating as a boolean operation.");
                    comparison = TTWaitComparison.comparisonWithExactValue("true");
                }
            }

            String actualValue;
            String matchedValue;
            boolean matchingValueFound;

            // Stored in the static field so the elapsed time and the timeout check below share one
            // start point.
            s_lastAliveTimeForGesture = System.currentTimeMillis();

            do {
                try {
                    // Each poll runs the wait's command as an output. An ElementNotFound error
                    // counts as a null observed value, so the wait keeps polling for the element
                    // to appear.
                    actualValue = getOutputValue(wait);

                } catch (Exception e) {
                    if (!(e instanceof TouchTestDriverException) || !((TouchTestDriverException)e).getMessageID().equals("TouchTestDriverException.ElementNotFound")) {

                        // Any exception other than ElementNotFound ends the wait
                        TTLog.logInfo("Unexpected exception during wait.", e);
                        recordError(eachWaitResponse, e.getMessage(), failureAction, totalErrors, fatalErrors);
                        break;
                    }

                    actualValue = null;
                }

                // "time" is overwritten on each poll, so it ends as the elapsed time of the last
                // check.
                long timeTaken = System.currentTimeMillis() - s_lastAliveTimeForGesture;
                eachWaitResponse.put("time", Long.toString(timeTaken));

                // A null match result means the expected value was not found; matchedValue then
                // becomes "" for reporting.
                matchedValue = comparison.matchesValue(actualValue);
                matchingValueFound = (matchedValue != null);

                if (!matchingValueFound) {
                    TTLog.debug("The expected value " + comparison.getExpectedValue() + " was not found.");
                    matchedValue = "";
                }

                // Without negate, a match ends the wait successfully; with negate, the absence of
                // a match does. For example, negate false, expected "true" and observed "true"
                // ends on that poll.
                if (!negate && matchingValueFound) {
                    // The test succeeded.
                    TTLog.log("Wait \""+name+"\" has been satisfied; value '"+matchedValue+"' found.");
                    setComparisonValues(eachWaitResponse, comparison.getExpectedValue(), matchedValue);
                    break;
                }

                if (negate && !matchingValueFound) {
                    // The negated test succeeded.
                    TTLog.log("Wait \""+name+"\" has been satisfied; value '"+matchedValue+"' not found.");
                    setComparisonValues(eachWaitResponse, comparison.getExpectedValue(), matchedValue);
                    break;
                }

                // The timeout is checked only after the match tests, so a match on the last poll
                // still counts. The comparison is strict, so elapsed time equal to the timeout
                // gets one more try.
                if (timeTaken > getWaitTimeout()) {
                    TTLog.log("Actual value \""+actualValue+"\" does not match expected value \""+comparison.getExpectedValue()+"\" for wait \""+name+"\"; timeout exceeded.");
                    String message = new TouchTestDriverException("TouchTestDriverException.AutomationWaitTimeExceeded", getWaitTimeout()).getMessage();
                    recordError(eachWaitResponse, message, failureAction, totalErrors, fatalErrors);
                    // The observed value reported on timeout is the raw actual value, which may be
                    // null, not the "" used for a failed match.
                    setComparisonValues(eachWaitResponse, comparison.getExpectedValue(), actualValue);
                    break;
                }

                TTLog.log("Actual value \""+actualValue+"\" does not match expected value \""+comparison.getExpectedValue()+"\"  for wait \""+name+"\"; will re-try.");

                try {
                    Thread.sleep(getWaitInterval());
                } catch (InterruptedException ie) {
                    TTLog.logInfo("Interrupted while performing wait \""+name+"\".", ie);
                }

            } while (true);

            response.add(eachWaitResponse);
        }

        return response;
    }

    /**
     * Stores the expected and observed values in the wait result through the base-class helper.
     */
    private void setComparisonValues(Map<String, Object> waitMap, String expectedValue, String actualValue) {
        putResponseValue(waitMap, "expectedValue", expectedValue);
        putResponseValue(waitMap, "observedValue", actualValue);
    }

    /**
     * Used for outputs, validations and property sets. Each entry that runs adds a result with its
     * name, command, and either a value or an error. Errors are always recorded as record-only, so
     * these stages never add to the fatal count.
     */
    private Collection<Map<String, Object>> runOutputs(Collection<Map<String, Object>> outputs, IntHolder totalErrors,
                                                       IntHolder fatalErrors) {
        Collection<Map<String, Object>> response = new ArrayList<Map<String, Object>>();
        Iterator<Map<String, Object>> i = outputs.iterator();

        while (i.hasNext()){
            Map<String, Object> output = i.next();
            String value;
            String name 			= (String) 	output.get("name");
            Boolean errorOnly 		= (Boolean)	output.get("errorOnly");
            String command 			= (String)  output.get("command");

            // "errorOnly" is unboxed and must be present. Error-only entries run only once any
            // stage has recorded an error; skipped entries add no result, unlike disabled waits.
            if (errorOnly && totalErrors.value <= 0) {
                TTLog.log("Skipping error-only output \""+name+"\" since no errors have occurred.");
                continue;
            }

            TTAutomationHud.output(name);

            Map<String, Object> outputResponse = new HashMap<String, Object>();

            try {
                value = getOutputValue(output);

                // A null value leaves the "value" key out rather than storing null.
                if (value != null) {
                    outputResponse.put("value", value);
                }

            } catch (Exception e) {
                TTLog.logInfo("Output failed.", e);
                // Exceptions without a message, such as a NullPointerException, are reported by
                // their class name so the error text is never null.
                String message = e.getMessage() == null ? e.getClass().getName() : e.getMessage();
                recordError(outputResponse, message, "record-only", totalErrors, fatalErrors);
            }

            outputResponse.put("name", name);
            outputResponse.put("command", command);
            response.add(outputResponse);
        }

        return response;
    }

    /**
     * Resolves the command name, remaps six native outputs to web ones in TouchTest Web mode, and
     * locates the element or web view needed. It then computes the value as a string.
     * IS_ELEMENT_PRESENT returns early; unknown commands throw CommandNotRecognized.
     */
    private String getOutputValue(Map<String, Object> output) throws Exception {
        String value = null;
        String command = (String) output.get("command");
        Map<String, String> params = (Map<String, String>) output.get("params");

        TTAppActionOutput outputCommand = TTAppActionOutput.getAppActionOutputFromString(command);
        if (outputCommand == null) {
            // The command is not recognized
            TTLog.log("Unsupported output " + command);
            throw new TouchTestDriverException("TouchTestDriverException.CommandNotRecognized", command);
        }

        // Swap out the dialects for the stuff Android/TouchTest was expecting
        if (TouchTestDriver.getInstance().isTouchTestWeb()) {
            switch (outputCommand) {
                case ALL_ELEMENT_TEXT:
                    outputCommand = TTAppActionOutput.TTW_ALL_ELEMENT_TEXT;
                    break;
                case CAPTURE_SCREENSHOT:
                    outputCommand = TTAppActionOutput.HYBRID_WEB_CAPTURE_SCREENSHOT;
                    break;
                case ELEMENT_TEXT:
                    outputCommand = TTAppActionOutput.TTW_ELEMENT_TEXT;
                    break;
                case IS_ELEMENT_CHECKED:
                    outputCommand = TTAppActionOutput.TTW_IS_ELEMENT_CHECKED;
                    break;
                case IS_ELEMENT_PRESENT:
                    outputCommand = TTAppActionOutput.TTW_IS_ELEMENT_PRESENT;
                    break;
                case IS_ELEMENT_VISIBLE:
                    outputCommand = TTAppActionOutput.TTW_IS_ELEMENT_VISIBLE;
                    break;
                default:
                    // pass command through unchanged.
                    TTLog.log("Unexpected output action: " + outputCommand);
                    break;
            }

        }

        // params must be non-null; arg1 is parsed into the locator even for commands that do not
        // use one.
        String arg1 = params.get("arg1");
        String locator = Locator.parse(arg1).getPrimaryValue();

        List<TTNativeElement> allElements = null;
        TTNativeElement element = null;
        TTNativeWebViewElement webViewElement = null;

        // First switch: fetch what each command needs. Commands with no case here, such as device
        // info, XML_HIERARCHY, ELEMENT_COUNT, CAPTURE_SCREENSHOT and APP_INTERNAL_VALUE, find what
        // they need themselves or need nothing.
        switch(outputCommand) {
            // Web and HW outputs
            case HYBRID_WEB_ALERT:
            case HYBRID_WEB_ALL_ATTRIBUTE_VALUE:
            case HYBRID_WEB_ALL_ELEMENT_TEXT:
            case HYBRID_WEB_ALL_SELECT_OPTION_LABELS:
            case HYBRID_WEB_ALL_SELECT_OPTION_VALUES:
            case HYBRID_WEB_ATTRIBUTE_VALUE:
            case HYBRID_WEB_BODY_TEXT:
            case HYBRID_WEB_CAPTURE_SCREENSHOT:
            case HYBRID_WEB_CONFIRMATION:
            case HYBRID_WEB_ELEMENT_INNERHTML:
            case HYBRID_WEB_ELEMENT_TEXT:
            case HYBRID_WEB_EVAL:
            case HYBRID_WEB_HTML_SOURCE:
            case HYBRID_WEB_INPUT_VALUE:
            case HYBRID_WEB_IS_ELEMENT_CHECKED:
            case HYBRID_WEB_IS_ELEMENT_PRESENT:
            case HYBRID_WEB_IS_ELEMENT_VISIBLE:
            case HYBRID_WEB_IS_TEXT_PRESENT:
            case HYBRID_WEB_LOCATION:
            case HYBRID_WEB_PROMPT:
            case HYBRID_WEB_TITLE:
            case HYBRID_WEB_XPATH_COUNT:
            case TTW_ALERT:
            case TTW_ALL_ATTRIBUTE_VALUE:
            case TTW_ALL_ELEMENT_TEXT:
            case TTW_ALL_SELECT_OPTION_LABELS:
            case TTW_ALL_SELECT_OPTION_VALUES:
            case TTW_ATTRIBUTE_VALUE:
            case TTW_BODY_TEXT:
            case TTW_CONFIRMATION:
            case TTW_COOKIE_BY_NAME:
            case TTW_COOKIES:
            case TTW_ELEMENT_INNERHTML:
            case TTW_ELEMENT_TEXT:
            case TTW_EVAL:
            case TTW_HTML_SOURCE:
            case TTW_INPUT_VALUE:
            case TTW_IS_ELEMENT_CHECKED:
            case TTW_IS_ELEMENT_PRESENT:
            case TTW_IS_ELEMENT_VISIBLE:
            case TTW_IS_TEXT_PRESENT:
            case TTW_LOCATION:
            case TTW_PROMPT:
            case TTW_TITLE:
            case TTW_XPATH_COUNT:
                // Uses the pinned WebView if any; otherwise, fall back to fetching the visible web views
                webViewElement = getSelectedWebView(false);
                waitForWebView(webViewElement, getWaitInterval());
                break;

            // Multiple-element outputs
            case ALL_ELEMENT_TEXT:
            case ALL_ELEMENT_PROPERTY_VALUE:
                allElements = findAllElements(locator);
                break;
            // The element is looked up without waiting. A not-found error turns into "false",
            // while other errors, such as an invalid locator, are passed on.
            case IS_ELEMENT_PRESENT: // special case - makes use of try / error workflow
                try {
                    findElement(locator);
                    return "true";
                } catch(TouchTestDriverException tde) {
                    if(tde.getMessageID().equals("TouchTestDriverException.ElementNotFound")) {
                        return "false";
                    } else {
                        throw tde;
                    }
                }
            case VIEW_HIERARCHY: // the locator is optional
                if (locator != null && !locator.isEmpty()) {
                    element = findElement(locator);
                }
                break;
            // Single-element required outputs
            case ELEMENT_ALPHA:
            case ELEMENT_BACKGROUND_COLOR:
            case ELEMENT_BOUNDS:
            case ELEMENT_CENTER:
            case ELEMENT_CLASSNAME:
            case ELEMENT_COLOR:
            case ELEMENT_CONTENT_MODE:
            case ELEMENT_CONTENT_SCALE_FACTOR:
            case ELEMENT_CONTENT_STRETCH:
            case ELEMENT_FRAME:
            case ELEMENT_HITPOINT:
            case ELEMENT_INNERTEXT:
            case ELEMENT_LABEL:
            case ELEMENT_NAME:
            case ELEMENT_PROPERTY_VALUE:
            case ELEMENT_RECT:
            case ELEMENT_TAG:
            case ELEMENT_TEXT_LENGTH:
            case ELEMENT_TEXT:
            case ELEMENT_VALUE:
            case IS_ELEMENT_CHECKED:
            case IS_ELEMENT_ENABLED:
            case IS_ELEMENT_EXCLUSIVE_TOUCH:
            case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
            case IS_ELEMENT_OPAQUE:
            case IS_ELEMENT_USER_INTERACTION_ENABLED:
            case IS_ELEMENT_VISIBLE:
            case LOG_ELEMENT:
            case SELECTED_SEGMENT_INDEX:
            case SELECTED_SEGMENT_LABEL: {
                element = findElement(locator);
                break;
            }
        }

        // Second switch: turn the located element, elements or web view into the output string.
        switch(outputCommand) {
            // BEGIN Native Outputs
            case LOG_ELEMENT: {
                value = element.logElement();
                break;
            }
            case VIEW_HIERARCHY: {
                // With no locator, the whole hierarchy from the root element is returned, or "" if
                // there is no root.
                if(element == null) {
                    element = TTNativeElement.rootElement();
                }
                if (element != null) {
                    value = element.getViewHierarchy();
                } else {
                    value = "";
                }
                break;
            }
            // The first switch does not look up an element for this command, so getXmlHierarchy
            // receives null here and builds the document from the root element. arg2 lists
            // property names to leave out.
            case XML_HIERARCHY: {
                String excludedPropertiesString = params.get("arg2");

                value = getXmlHierarchy(excludedPropertiesString, element);
                break;
            }
            // An empty locator gives "0" without searching.
            case ELEMENT_COUNT: {
                // Empty locator is allowed
                value = Integer.toString(locator == null || locator.isEmpty() ? 0 : findElementCount(locator));
                break;
            }
            case ELEMENT_VALUE:
                value = element.getValue();
                if(TTLog.s_debug && value == null) {
                    TTLog.debug("Invalid TouchTest native element.  The following class for '" + locator + "' has not been implemented");
                }
                break;
            case ELEMENT_LABEL:
            case ELEMENT_TEXT: {
                value = getElementText(element);
                break;
            }
            // A null text counts as length 0; "abc" gives "3".
            case ELEMENT_TEXT_LENGTH:
                String text = element.getText();
                value = Integer.toString( (text == null)? 0 : text.length() );
                break;
            case ELEMENT_INNERTEXT:
                value = element.getInnerText();
                break;
            // Texts of all matched elements, comma-joined with commas inside each text escaped.
            case ALL_ELEMENT_TEXT:
                value = joinOutputValues(allElements, null);
                break;
            case ELEMENT_FRAME:
                value = element.getFrame();
                break;
            case ELEMENT_BOUNDS:
                value = element.getBounds();
                break;
            case ELEMENT_RECT:
                value = element.getRect();
                break;
            case ELEMENT_CENTER:
                value = element.getCenter();
                break;
            case ELEMENT_HITPOINT:
                value = element.getHitPoint();
                break;
            case ELEMENT_COLOR:
                value = element.getColor();
                break;
            case IS_ELEMENT_CHECKED:
                value = Boolean.toString(element.isChecked());
                break;
            case IS_ELEMENT_ENABLED:
                value = Boolean.toString(element.isEnabled());
                break;
            case IS_ELEMENT_USER_INTERACTION_ENABLED:
                value = Boolean.toString(element.isUserInteractionEnabled());
                break;
            case IS_ELEMENT_EXCLUSIVE_TOUCH:
                value = Boolean.toString(element.isExclusiveTouch());
                break;
            case IS_ELEMENT_MULTIPLE_TOUCH_ENABLED:
                value = Boolean.toString(element.isMultipleTouchEnabled());
                break;
            case ELEMENT_BACKGROUND_COLOR:
                value = element.getBackgroundColor();
                break;
            case ELEMENT_ALPHA:
                value = Float.toString(element.getAlpha());
                break;
            case IS_ELEMENT_OPAQUE:
                value = Boolean.toString(element.isOpaque());
                break;
            case IS_ELEMENT_VISIBLE:
                value = Boolean.toString(element.isDisplayed());
                break;
            case IS_ELEMENT_PRESENT: // handled above
                break;
            case ALL_ELEMENT_PROPERTY_VALUE: {
                String outputParam2 = params.get("arg2");
                value = joinOutputValues(allElements, outputParam2);
                break;
            }
            case ELEMENT_PROPERTY_VALUE: {
                String outputParam2 = params.get("arg2");
                // A Boolean property becomes "true" or "false". Other values are cast to String,
                // so a property of another type throws ClassCastException, which is reported as
                // the output's error.
                Object propValue = BeanUtils.getPropertyValue(element.getView(), outputParam2);
                if (propValue instanceof Boolean) {
                    value = String.valueOf(propValue);
                } else {
                    value = (String)propValue;
                }

                break;
            }
            case ELEMENT_NAME: {
                // resource name of the element's id
                int id = element.getID();
                // The element's id is resolved to its full resource name through the current
                // activity's resources.
                value = TTActivityManager.getInstance().getCurrentActivity().getActivity().getResources().getResourceName(id);
                break;
            }
            case ELEMENT_TAG: {
                value = element.getTag();
                break;
            }
            case ELEMENT_CLASSNAME: {
                value = element.getView().getClass().getName();
                break;
            }
            case ELEMENT_CONTENT_MODE:
            case ELEMENT_CONTENT_SCALE_FACTOR:
            case ELEMENT_CONTENT_STRETCH:
                // These commands exist in the command set but have no Android value, so they
                // always fail as not supported.
                throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", command);
            // With no locator, the whole screen is captured. Otherwise a "frame=" locator or the
            // "frameViews" mode captures a screen rectangle, and any other locator captures just
            // the located view.
            case CAPTURE_SCREENSHOT: {
                TouchTestApi touchTestApi = TouchTestDriver.getInstance().getTouchTestApi();
                if (locator == null || locator.isEmpty()) { // Entire screen screen-shot
                    value = TTScreenShot.screenshot();
                } else {
                    // capture mode: arg4 if present, else arg2
                    String captureMode = params.containsKey("arg4") ? params.get("arg4") : params.get("arg2");
                    if (captureMode == null) {
                        captureMode = "viewOnly";
                    }
                    // Screen screen-shot
                    if(locator.startsWith("frame=") || captureMode.equals("frameViews")) {
                        final int BOUNDS_COUNT = 4;
                        int[] bounds = new int[BOUNDS_COUNT];
                        if(locator.startsWith("frame=")) {
                            // "frame={10,20,300,400}" becomes "10,20,300,400" and then bounds
                            // [10,20,300,400], passed on as x, y, width and height. Any count of
                            // parts other than four fails with InvalidFrameLocator.
                            String boundsString = locator.replaceAll("frame=", "").replace("{", "").replace("}", "");
                            String[] boundsArray = boundsString.split(",");
                            if(boundsArray.length != BOUNDS_COUNT) {
                                throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", locator);
                            }
                            for (int i = 0; i < BOUNDS_COUNT; i++) {
                                bounds[i] = Integer.parseInt(boundsArray[i]);
                            }
                        } else if (captureMode.equals("frameViews")) {
                            // frameViews mode takes the located view's on-screen position and size
                            // as the bounds.
                            getViewBounds(locator, bounds);
                        }
                        try {
                            if (touchTestApi != null) {
                                // Notifications to the app's TouchTestApi, if one is registered,
                                // are posted to the UI thread before and after the capture.
                                TouchTestHelper.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        touchTestApi.notifyTouchTestStartedWithError();
                                    }
                                });
                            }
                            value = TTScreenShot.screenshot(bounds[0], bounds[1], bounds[2], bounds[3]);
                            if (touchTestApi != null) {
                                TouchTestHelper.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        touchTestApi.notifyTouchTestEnded();
                                    }
                                });
                            }
                        } catch (NumberFormatException nfe) {
                            throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", locator);
                        }
                    } else { // view screenshot
                        // The view is looked up without waiting, so a missing element fails at
                        // once with ElementNotFound.
                        View view = findElement(locator).getView();
                        if (touchTestApi != null) {
                            TouchTestHelper.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    touchTestApi.notifyTouchTestStarted(view, "");
                                }
                            });
                        }
                        value = TTScreenShot.screenshot(view);
                        if (touchTestApi != null) {
                            TouchTestHelper.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    touchTestApi.notifyTouchTestEnded();
                                }
                            });
                        }
                    }

                }

                break;
            }
            // arg1 is the function name and arg2 an optional JSON object of string arguments; the
            // call is made on the UI thread. With no TouchTestApi registered, the value is "".
            case APP_INTERNAL_VALUE: {
                String functionName = params.get("arg1");
                String parameters = params.get("arg2");
                HashMap<String, String> argumentsMap = new HashMap<>();
                if (parameters != null && !parameters.isEmpty()) {
                    TTUtils.addJSONObjectToMapValueString(parameters, argumentsMap);
                }

                TouchTestApi touchTestApi = TouchTestDriver.getInstance().getTouchTestApi();

                final Map<String, Object> result = new HashMap<>();
                result.put("result", "");

                if (touchTestApi != null) {
                    TouchTestHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            result.put("result", touchTestApi.performAppInternalAction(functionName, argumentsMap));
                        }
                    });
                }

                value = (String) result.get("result");
                break;
            }

            // BEGIN Web Outputs
            case HYBRID_WEB_ALERT:
            case TTW_ALERT:
                value = webViewElement.getAlert();
                break;

            case HYBRID_WEB_ALL_ATTRIBUTE_VALUE:
            case TTW_ALL_ATTRIBUTE_VALUE:
                value = webViewElement.getAllAttributeValue(locator);

                break;
            case HYBRID_WEB_ALL_ELEMENT_TEXT:
            case TTW_ALL_ELEMENT_TEXT:
                value = webViewElement.getAllElementText(locator);
                break;
            case HYBRID_WEB_ALL_SELECT_OPTION_LABELS:
            case HYBRID_WEB_ALL_SELECT_OPTION_VALUES:
            case TTW_ALL_SELECT_OPTION_LABELS:
            case TTW_ALL_SELECT_OPTION_VALUES:
                // Any "-webAll" in the command text becomes "-all" before it is passed to the
                // accessor; commands without it are passed unchanged.
                value = webViewElement.getAccessorOutput(
                        command.contains("-webAll") ? command.replace("-webAll", "-all") : command,
                        locator
                );
                break;
            case HYBRID_WEB_ATTRIBUTE_VALUE:
            case TTW_ATTRIBUTE_VALUE:
                value = webViewElement.getAttributeValue(locator);
                break;
            case HYBRID_WEB_BODY_TEXT:
            case TTW_BODY_TEXT:
                value = webViewElement.getBodyText();
                break;
            case HYBRID_WEB_CAPTURE_SCREENSHOT:
                // A non-frame locator captures that element of the page. A "frame=" locator must
                // have exactly four integers, taken as x, y, width and height within the web view.
                // No locator captures the whole web view.
                if (locator != null && !locator.isEmpty() && !locator.startsWith("frame=")) { // element screenshot
                    value = TTScreenShot.screenshotWebView(webViewElement.getView(), locator);
                } else if (locator != null && locator.startsWith("frame=")) {
                    String boundsString = locator.replaceAll("frame=", "").replace("{", "").replace("}", "");
                    String[] boundsArray = boundsString.split(",");

                    if (boundsArray.length != 4) {
                        throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", locator);
                    } else {
                        try {
                            int x = Integer.parseInt(boundsArray[0]);
                            int y = Integer.parseInt(boundsArray[1]);
                            int width = Integer.parseInt(boundsArray[2]);
                            int height = Integer.parseInt(boundsArray[3]);
                            value = TTScreenShot.screenshotWebView(webViewElement.getView(), x, y, width, height);
                        } catch (NumberFormatException nfe) {
                            throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator", locator);
                        }
                    }
                } else { // whole web view
                    value = TTScreenShot.screenshot(webViewElement.getView());
                }

                break;
            case HYBRID_WEB_CONFIRMATION:
            case TTW_CONFIRMATION:
                value = webViewElement.getConfirmation();
                break;
            case HYBRID_WEB_ELEMENT_INNERHTML:
            case TTW_ELEMENT_INNERHTML:
                value = webViewElement.getInnerHTML(locator);
                break;
            case HYBRID_WEB_ELEMENT_TEXT:
            case TTW_ELEMENT_TEXT:

                value = webViewElement.getElementText(locator);
                break;
            case HYBRID_WEB_EVAL:
            case TTW_EVAL:
                // A null evaluation result gives a null value, which runOutputs then leaves out of
                // the response.
                Object eval = webViewElement.getEval(locator);
                value = (eval != null) ? eval.toString() : null;
                break;
            case HYBRID_WEB_HTML_SOURCE:
            case TTW_HTML_SOURCE:
                value = webViewElement.getHtmlSource();
                break;
            case HYBRID_WEB_INPUT_VALUE:
            case TTW_INPUT_VALUE:
                value = webViewElement.getInputValue(locator);
                break;
            case HYBRID_WEB_IS_ELEMENT_CHECKED:
            case TTW_IS_ELEMENT_CHECKED:
                value = String.valueOf(webViewElement.isElementChecked(locator));
                break;
            case HYBRID_WEB_IS_ELEMENT_PRESENT:
            case TTW_IS_ELEMENT_PRESENT:
                value = String.valueOf(webViewElement.isElementPresent(locator));
                break;
            case HYBRID_WEB_IS_ELEMENT_VISIBLE:
            case TTW_IS_ELEMENT_VISIBLE:
                value = String.valueOf(webViewElement.isElementVisible(locator));
                break;
            case HYBRID_WEB_IS_TEXT_PRESENT:
            case TTW_IS_TEXT_PRESENT:
                value = String.valueOf(webViewElement.isTextPresent(locator));
                break;
            case HYBRID_WEB_LOCATION:
            case TTW_LOCATION:
                value = webViewElement.getLocation();
                break;
            case HYBRID_WEB_PROMPT:
            case TTW_PROMPT:
                value = webViewElement.getPrompt();
                break;
            case HYBRID_WEB_TITLE:
            case TTW_TITLE:
                value = webViewElement.getTitle();
                break;
            case HYBRID_WEB_XPATH_COUNT:
            case TTW_XPATH_COUNT:
                value = webViewElement.getXpathCount(locator);
                break;
            case TTW_COOKIE_BY_NAME:
                value = webViewElement.getCookieByName(locator);
                break;
            case TTW_COOKIES:
                value = webViewElement.getCookies();
                break;

                // BEGIN MOBILE OUTPUTS
            case DEVICE_MODEL:
            // Avoids repeating the maker's name. Maker "Maker" with model "Maker 5" gives "Maker
            // 5", while model "5" gives "Maker 5". The prefix test is case-sensitive.
            case DEVICE_MODEL_SHORT: {
                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                if (model.startsWith(manufacturer)) {
                    value = model;
                } else {
                    value = manufacturer + " " + model;
                }
                break;
            }
            case OS_NAME: {
                value = "Android";
                break;
            }
            case OS_VERSION: {
                value = Build.VERSION.RELEASE;
                break;
            }
            // The orientation text comes from TTAutomation; the checks below look for substrings
            // such as "UIDeviceOrientationLandscape" in it.
            case DEVICE_ORIENTATION: {
                TTAutomation automation = new TTAutomation();
                value = automation.getOrientation();
                break;
            }

            case INTERFACE_ORIENTATION: {
                TTAutomation automation = new TTAutomation();
                value = automation.getInterfaceOrientation();
                break;
            }
            case IS_DEVICE_LANDSCAPE: {
                TTAutomation automation = new TTAutomation();
                value = Boolean.toString(automation.getOrientation().contains("UIDeviceOrientationLandscape"));

                break;
            }
            case IS_DEVICE_PORTRAIT: {
                TTAutomation automation = new TTAutomation();
                value = Boolean.toString(automation.getOrientation().contains("UIDeviceOrientationPortrait"));
                break;
            }
            case IS_INTERFACE_LANDSCAPE: {
                TTAutomation automation = new TTAutomation();
                value = Boolean.toString(automation.getInterfaceOrientation().contains("UIInterfaceOrientationLandscape"));

                break;
            }
            case IS_INTERFACE_PORTRAIT: {
                TTAutomation automation = new TTAutomation();
                value = Boolean.toString(automation.getInterfaceOrientation().contains("UIInterfaceOrientationPortrait"));
                break;
            }
            // Reports whether the last app action has finished.
            case IS_GESTURE_COMPLETE: {
                value = Boolean.toString(TTAppActionStatus.isAppActionComplete());
                break;
            }
            // Always "false" on this platform.
            case IS_RETINA_DISPLAY: {
                value = Boolean.toString(false);
                break;
            }
            // Commands that have a lookup case but no value case, and any other unhandled command,
            // end here with CommandNotRecognized.
            default:
                TTLog.log("Unsupported output " + outputCommand);
                throw new TouchTestDriverException("TouchTestDriverException.CommandNotRecognized", command);
        }

        return value;
    }

    /**
     * Joins one value per element with commas. Each value is either the text or, when property is
     * non-empty, that bean property cast to String, with its commas escaped first. Texts "a,b" and
     * "c" give "aCSV_COMMAb,c"; a null value is appended as "null", and an empty list gives "".
     */
    private String joinOutputValues(List<TTNativeElement> elements, String property) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        if ( !elements.isEmpty() ) {
            String value = null;
            for (TTNativeElement element : elements) {
                // property value if a property is given, else the element text
                if (property != null && property.length() > 0) {
                    value = (String) BeanUtils.getPropertyValue(element.getView(), property);
                    value = escapeCsv(value);
                } else {
                    value = element.getText();
                    value = escapeCsv(value);
                }

                if ( first ) {
                    first = false;
                } else {
                    sb.append(","); // DELIMITER
                }
                sb.append( value );
            }
        }
        return sb.toString();
    }

    private String escapeCsv(String s) {
        // replace commas with "CSV_COMMA" so values can be comma-joined
        if (s != null) {
            // replaceAll takes a regex, but a single comma has no special meaning there, so every
            // comma is replaced.
            return s.replaceAll(",","CSV_COMMA");
        }

        return null;
    }



    /**
     * Bean of pan parameters kept as strings: the pan location, the number of touches and the
     * locations of two touches.
     */
    static class PanParams {
        String panLocation;
        String touchLocation1;
        String numberOfTouches;
        String touchLocation0;

        public String getPanLocation() {
            return panLocation;
        }

        public void setPanLocation(String panLocation) {
            this.panLocation = panLocation;
        }

        public String getTouchLocation1() {
            return touchLocation1;
        }

        public void setTouchLocation1(String touchLocation1) {
            this.touchLocation1 = touchLocation1;
        }

        public String getNumberOfTouches() {
            return numberOfTouches;
        }

        public void setNumberOfTouches(String numberOfTouches) {
            this.numberOfTouches = numberOfTouches;
        }

        public String getTouchLocation0() {
            return touchLocation0;
        }

        public void setTouchLocation0(String touchLocation0) {
            this.touchLocation0 = touchLocation0;
        }
    }

    /**
     * Bean of swipe parameters kept as strings, with the same layout as PanParams but a swipe
     * location.
     */
    static class SwipeParams {
        String swipeLocation;
        String touchLocation1;
        String numberOfTouches;
        String touchLocation0;

        public String getSwipeLocation() {
            return swipeLocation;
        }

        public void setSwipeLocation(String swipeLocation) {
            this.swipeLocation = swipeLocation;
        }

        public String getTouchLocation1() {
            return touchLocation1;
        }

        public void setTouchLocation1(String touchLocation1) {
            this.touchLocation1 = touchLocation1;
        }

        public String getNumberOfTouches() {
            return numberOfTouches;
        }

        public void setNumberOfTouches(String numberOfTouches) {
            this.numberOfTouches = numberOfTouches;
        }

        public String getTouchLocation0() {
            return touchLocation0;
        }

        public void setTouchLocation0(String touchLocation0) {
            this.touchLocation0 = touchLocation0;
        }

    }

    /**
     * Retries every interval ms until totalInterval ms have passed, returning the web views found
     * or rethrowing the last not-found or not-visible error. Other TouchTestDriverExceptions are
     * thrown at once. A non-empty list always comes back, since an empty result is turned into
     * ElementNotVisible.
     */
    public static ArrayList<TTNativeWebViewElement> findWebViewWithWaitInList(String locator, long totalInterval, long interval,
                                                                              boolean mustBeVisible) throws Exception {
        long startTime = System.currentTimeMillis();
        TouchTestDriverException lastException;
        ArrayList<TTNativeWebViewElement> elements = new ArrayList<TTNativeWebViewElement>();
        do {
            lastException = null;
            try {
                // Every match is examined, not just the first; findElements throws ElementNotFound
                // when nothing matches.
                Iterator<TTNativeElement> elementsIterator = findElements(locator, false).iterator();
                while (elementsIterator.hasNext()) {
                    TTNativeElement element = elementsIterator.next();
                    if (mustBeVisible) {
                        // ignore webviews which are not visible
                        boolean isShown = element.getView().isShown();
                        boolean isAccessible = element.isAccessible(locator, mustBeVisible);
                        // A view is skipped when it is not shown while belonging to the main
                        // window, or when it is not accessible for this locator.
                        if ((!isShown && element.isMainWindowChild()) || !isAccessible) {
                            continue;
                        }
                    }
                    // search for any webviews; a Cordova web view is taken only as the last element
                    if (element instanceof TTNativeWebViewElement) {
                        // A Cordova web view is kept only if it is the last match. For matches
                        // [Cordova A, plain B] only B is kept; for [plain B, Cordova A] both are
                        // kept.
                        if (!TTClassHelper.isCordovaWebView(element.getView()) || !elementsIterator.hasNext()) {
                            elements.add((TTNativeWebViewElement) element);
                        }
                    }
                }
                if (elements.size() == 0) {
                    throw new TouchTestDriverException("TouchTestDriverException.ElementNotVisible", locator);
                }
                return elements;

            } catch (final TouchTestDriverException tde) {
                if ((tde.getMessageID().equals("TouchTestDriverException.ElementNotFound") || tde.getMessageID().
                        equals("TouchTestDriverException.ElementNotVisible")) == false) {
                    throw tde;
                }
                lastException = tde;
            }
            //keep retrying until timeout expires
            if ((System.currentTimeMillis() - startTime) < totalInterval) {
                TTLog.log("Locator \"" + locator + "\" did not match any " + (mustBeVisible ? "visible" : "") +
                        " elements; re-trying.");
                Thread.sleep(interval);
            } else {
                TTLog.log("Locator \"" + locator + "\" did not match any " + (mustBeVisible ? "visible" : "") +
                        " elements; no remaining wait time.");
                // If a pass collected web views before a retryable error was thrown, those are
                // returned instead of the error.
                if (elements.size() > 0)
                    break;
                else
                    throw lastException;
            }
        } while (true);
        return elements;
    }

    /**
     * Uses the handler's wait timeout as the total wait time.
     */
    public static ArrayList<TTNativeWebViewElement> findWebViewWithWaitInList(String locator, long interval,
                                                                              boolean mustBeVisible) throws Exception {
        return findWebViewWithWaitInList(locator, getWaitTimeout(), interval, mustBeVisible);
    }

    /**
     * A total wait of 0 means one attempt: a miss throws at once without sleeping.
     */
    public static TTNativeElement findElementWithoutWait(String locator, boolean mustBeVisible)  throws Exception {
        return findElementWithWait(locator, 0, 0, mustBeVisible);
    }

    /**
     * Uses the handler's wait timeout as the total; a 10000 ms timeout with a 500 ms interval
     * allows about 20 attempts.
     */
    public static TTNativeElement findElementWithWait(String locator, long interval, boolean mustBeVisible)  throws Exception {
        return findElementWithWait(locator, getWaitTimeout(), interval, mustBeVisible);
    }

    /**
     * When a special sub-window view is visible, the target is looked up in the activity manager's
     * map instead of the normal hierarchy. Otherwise the element is found and must pass the
     * visibility rule. Only not-found and not-visible errors are retried, every interval ms until
     * totalInterval has passed.
     */
    public static TTNativeElement findElementWithWait(String locator, long totalInterval, long interval, boolean mustBeVisible)  throws Exception {
        // Keep trying until timeout exceeded
        TTNativeElement targetElement;
        long startTime = System.currentTimeMillis();
        do {
            try {
                // First look for special case of topmost sub window view
                View currentSubWindowViewAtLocator = TTActivityManager.getInstance().getCurrentSubWindowViewVisible();
                if (currentSubWindowViewAtLocator != null) {
                    // The map key combines the locator with the top-most view's unique key
                    TTLog.log("Performing an action on a special sub window view using locator " + locator);
                    // The map key is the locator followed by the top view's unique key, so the
                    // same locator can map to different views in different sub-windows.
                    String uniqueViewKey = locator + TTActivityManager.getUniqueViewKey(currentSubWindowViewAtLocator);

                    // Next, find the view
                    View targetView = TTActivityManager.getInstance().getSubWindowViewMapLocatorAndTopViewToView(uniqueViewKey);

                    if(targetView != null) {
                        TTLog.log("Top most view found was: " + currentSubWindowViewAtLocator + " with target view: " + targetView);
                        targetElement = TTNativeElement.elementWithView(targetView, false);
                    } else {
                        // Special window exists but target view was not found for it.  Watch for it to be added later and then fail.
                        TTActivityManager.getInstance().addSpecialButtonsToWatch(currentSubWindowViewAtLocator, true);
                        throw new TouchTestDriverException("TouchTestDriverException.ElementNotVisible", locator);
                    }
                } else {
                    targetElement = findElement(locator);

                    // The isShown test applies whatever mustBeVisible is; mustBeVisible is only
                    // passed on to isAccessible.
                    boolean isShown = targetElement.getView().isShown();
                    boolean isAccessible = targetElement.isAccessible(locator, mustBeVisible);
                    if( (!isShown && targetElement.isMainWindowChild()) || !isAccessible) {
                        throw new TouchTestDriverException("TouchTestDriverException.ElementNotVisible", locator);
                    }
                }
                return targetElement;
            }
            catch (TouchTestDriverException e) {
                if ((e.getMessageID().equals("TouchTestDriverException.ElementNotFound") ||
                     e.getMessageID().equals("TouchTestDriverException.ElementNotVisible")) == false) {
                    throw e;
                }
                if ((System.currentTimeMillis() - startTime) < totalInterval) {
                    TTLog.log("Locator \""+locator+"\" did not match any " + (mustBeVisible ? "visible" : "") + " elements; re-trying.");
                }
                else {
                    TTLog.log("Locator \""+locator+"\" did not match any " + (mustBeVisible ? "visible" : "") + " elements; no remaining wait time.");
                    throw e;
                }
                Thread.sleep(interval);
            }
        } while (true);
    }

    /**
     * Waits for a single web view, using the same rules as the list version.
     */
    public static void waitForWebView(final TTNativeWebViewElement webView, long interval) throws Exception {
        ArrayList<TTNativeWebViewElement> webViews = new ArrayList<TTNativeWebViewElement>();
        webViews.add(webView);
        waitForWebViewsInList(webViews, interval);
    }

    /**
     * Returns once every view is ready, either because isReady holds or because it has been
     * interactive past the interactive timeout. Views already marked ready are not checked again.
     * An empty list returns at once, and a view still not ready after the wait timeout ends the
     * call with WebViewNotFound.
     */
    public static void waitForWebViewsInList(List<TTNativeWebViewElement> webViews, long interval) throws Exception {
        long startTime = System.currentTimeMillis();
        boolean[] readyArray = new boolean[webViews.size()];
        boolean done;
        do {
            for (int i = 0; i < webViews.size(); i++) {
                if (readyArray[i]) { // skip if true
                    continue;
                }
                TTNativeWebViewElement webView = webViews.get(i);
                if (webView.isReady()) {
                    readyArray[i] = true;
                } else {
                    // Stop waiting once the web view has been interactive long enough
                    if(webView.isInteractive()) {
                        // The time is measured from the start of the whole call, not from when the
                        // view became interactive.
                        long interactiveWaitElapsedTime = (System.currentTimeMillis() - startTime);
                        if(interactiveWaitElapsedTime > getWaitInteractiveTimeout() ) {
                            TTLog.log("WebView has been Interactive for " + String.valueOf(getWaitInteractiveTimeout() / 1000) + " seconds, proceeding even though not completely loaded.");
                            readyArray[i] = true;
                        }
                    }
                    if ((System.currentTimeMillis() - startTime) >= getWaitTimeout()) {
                        throw new TouchTestDriverException("TouchTestDriverException.WebViewNotFound");
                    }
                    TTLog.log("WebViewNotReady, waiting........");
                    // Each view that is not ready costs one interval of sleep per pass. With a 500
                    // ms interval, one stuck view and the 500 ms pause between passes, a 10000 ms
                    // timeout gives about ten passes.
                    Thread.sleep(interval);

                    // After the sleep, a view that still needs its scripts has them injected
                    // again.
                    if (webView.needsJSReload()) {
                        TTWebViewClientWrapper.reloadJS();
                        TTLog.debug("Reloading scripts for the webview; scripts failed to load after wait interval.");
                        TTWebViewClientWrapper.reloadJSScripts(webView);
                    }
                }
            }
            done = true; //assume this is true first
            for (int i = 0; i < readyArray.length; i++) {
                if (readyArray[i] == false){
                    done = false; // done now false:
                    TTLog.log("waitForWebViewsInList: There is at least one web view which is not ready yet.");
                    break;  //no need to loop further
                }
            }
            if (done == false){
                Thread.sleep(defaultInterval);
            }
        } while(done == false);
    }


    /**
     * Fills bounds with the view's on-screen x and y, then its width and height. bounds must hold
     * at least four ints, and it is left unchanged when no element or view is found.
     */
    public static void getViewBounds(String locator, int[] bounds) throws Exception {
        // Calculating view bounds for a screenshot, no specific hitpoint required.
        TTNativeElement element = findElement(locator);
        if(element != null) {
            View view = element.getView();
            if (view != null ) {
                int[] location = new int[2];
                view.getLocationOnScreen(location);

                bounds[0] = location[0];
                bounds[1] = location[1];
                bounds[2] = view.getWidth();
                bounds[3] = view.getHeight();
            }
        }
    }


    /**
     * "frame={0,0,100,50}" captures that screen rectangle, and captureType "frameViews" captures
     * the located view's rectangle. A frame with other than four parts, or any other mode, logs
     * the locator and returns null.
     */
    public static String getScreenshotWithBounds(String locator, String captureType) throws Exception {
        String screenshotValue = null;

        // Read bounds either from frame locator or frameViews.
        int[] bounds = new int[4];
        boolean validFrame = false;
        if (locator.startsWith("frame=")) {
            String boundsString = locator.replaceAll("frame=", "").replace("{", "").replace("}", "");
            String[] boundsArray = boundsString.split(",");
            if(boundsArray.length == bounds.length) {
                for (int i = 0; i < bounds.length; i++) {
                    bounds[i] = Integer.parseInt(boundsArray[i]);
                }
                validFrame = true;
            }
        } else if(captureType.equals("frameViews")) {
            getViewBounds(locator, bounds);
            validFrame = true;
        }
        // Take the screenshot if we successfully read a frame.
        if(validFrame) {
            screenshotValue = TTScreenShot.screenshot(bounds[0], bounds[1], bounds[2], bounds[3]);
        } else {
            TTLog.log("Invalid frame detected for locator: " + locator);
        }

        return screenshotValue;
    }

    /**
     * All matches under the root element; throws ElementNotFound when there are none.
     */
    public static List<TTNativeElement> findAllElements(String locator) throws Exception  {
        return findElements(locator, false /* returnFirst */);
    }

    /**
     * First match, without waiting. The non-XPath search throws when nothing matches, so null is
     * possible only from an XPath search whose nodes map to no elements.
     */
    public static TTNativeElement findElement(String locator) throws Exception  {
        List<TTNativeElement> elements = findElements(locator, true /* returnFirst */);
        return !elements.isEmpty() ? elements.get(0) : null;
    }

    public static List<TTNativeElement> findElements(String locator, boolean returnFirst) throws Exception  {
        return findElements(locator, returnFirst, TTNativeElement.rootElement());
    }

    /**
     * Ordinary locators are searched from the single root, stopping at the first match when
     * returnFirst is set. XPath locators are evaluated over the root's internal XML hierarchy.
     * Each node found there is mapped back to live elements through its "__internal_xpath_id__"
     * attribute. No root, or no match, ends in ElementNotFound.
     */
    public static List<TTNativeElement> findElements(final String locator, final boolean returnFirst, final TTNativeElement rootElement) throws Exception {
        List<TTNativeElement> roots = new ArrayList<TTNativeElement>();

        if (rootElement != null) {
            roots.add(rootElement);
        }

        final LocatorParser parser = LocatorParser.parse(locator);
        List<TTNativeElement> elements;

        if(!parser.isXPath()) {
            Iterator<TTNativeElement> rootsIterator = roots.iterator();
            elements = new ArrayList<TTNativeElement>();

            while (rootsIterator.hasNext())  {
                TTNativeElement root = rootsIterator.next();

                // an empty locator is invalid
                if (parser.getQueries().isEmpty()) {
                    TTLog.log("Returning invalid locator error.");
                    throw new TouchTestDriverException("TouchTestDriverException.InvalidLocator", locator);
                }

                if(returnFirst) {
                    TTNativeElement element = root.findElement(parser);

                    if(element != null) {
                        elements.add(element);
                        break;
                    }
                } else {
                    elements.addAll(root.findAllElements(parser));
                }
            }

            if(elements.size() > 0) {
                return elements;
            }
        } else {
            try {
                String xmlHierarchy = rootElement.getInternalXmlHierarchy();

                XPath xPath = XPathFactory.newInstance().newXPath();
                final NodeList nodes = (NodeList) xPath.evaluate(parser.getQueries().get(0).getValue(), new InputSource(new StringReader(xmlHierarchy)), XPathConstants.NODESET);
                elements = new ArrayList<TTNativeElement>();

                if(nodes != null && nodes.getLength() > 0)  {
                    // returnFirst limits the mapping to the first node, but that node may still
                    // map to several elements, all of which are returned.
                    int limit = (returnFirst) ? 1 : nodes.getLength();

                    for(int i = 0; i < limit; i++) {
                        org.w3c.dom.Node node = nodes.item(i);
                        NamedNodeMap attributes = node.getAttributes();
                        org.w3c.dom.Node internalXpathIdAttribute = attributes.getNamedItem("__internal_xpath_id__");
                        String internalXpathId = internalXpathIdAttribute.getNodeValue();
                        String internalXpathLocator = "xpath=" + internalXpathId;

                        List<TTNativeElement> mappedElements = rootElement.findAllElements(LocatorParser.parse(internalXpathLocator));

                        if(!mappedElements.isEmpty()) {
                            elements.addAll(mappedElements);
                        }
                    }

                    return elements;
                }
            } finally {
                // Runs on every path out of the XPath search, so the ids assigned while building
                // the hierarchy are reset before the next search.
                TouchTestDriver.getInstance().resetXPathIds();
            }

        }

        throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", locator);
    }

    /**
     * Counts matches under the root element; with no root the count is 0.
     */
    public static int findElementCount(String locator) throws Exception  {
        TTNativeElement root = TTNativeElement.rootElement();
        return root != null ? root.findElementCount(locator) : 0;
    }

    /**
     * Splits the excluded names on commas, trimming the spaces around them, so "a , b,c" gives a,
     * b and c. Without an element, it writes a UTF-8 document with an XmlHierarchy root tag around
     * the root element's hierarchy.
     */
    private static String getXmlHierarchy(String excludedPropertiesString, TTNativeElement root) throws Exception {
        final ArrayList<String> excludedProperties = new ArrayList<String>();

        if(excludedPropertiesString != null && excludedPropertiesString.trim().length() > 0) {
            String[] propertiesArray = excludedPropertiesString.split("\\s*,\\s*");

            excludedProperties.addAll(Arrays.asList(propertiesArray));
        }

        String value;

        if(root != null) {
            value = root.getXmlHierarchy(excludedProperties);
        } else {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            String namespace = "";
            String name = "XmlHierarchy";

            serializer.startTag(namespace, name);

            TTNativeElement.rootElement().writeXmlHierarchy(serializer, excludedProperties);

            serializer.endTag(namespace, name);
            serializer.endDocument();

            value = writer.toString();
        }

        return value;
    }

    /**
     * Posts the reload to the UI thread and returns the same element.
     */
    private static TTNativeWebViewElement refreshWebView(TTNativeWebViewElement webViewElement) throws Exception {
        TouchTestHelper.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                webViewElement.refresh();
            }
        });
        return webViewElement;
    }

    /**
     * Attaches an error with its message and a "fatal" flag to the given result map, replacing any
     * earlier error there. Only "record-only" makes it non-fatal; "fatal", null or any other value
     * adds one to both counters, while record-only adds one to the total only.
     */
    private void recordError(Map<String, Object> outputResponse, String errorMessage, String failureAction,
                             IntHolder totalErrors, IntHolder fatalErrors) {

        boolean fatal = true;

        if (failureAction != null && failureAction.equals("record-only")) { // value option: "fatal" or "record-only"
            fatal = false;
        }

        Map<String, Object> errorResponse = new HashMap<String, Object>();
        errorResponse.put("fatal", Boolean.toString(fatal));
        errorResponse.put("message", errorMessage);
        outputResponse.put("error", errorResponse);

        totalErrors.value++;

        if (fatal) {
            fatalErrors.value++;
        }
    }

    /**
     * Element text as reported by the element; may be null.
     */
    private String getElementText(TTNativeElement nativeElement) {
        return nativeElement.getText();
    }

    /**
     * Mutable int passed by reference, so the helpers can update the task's error counts; the
     * private constructor is still callable from the enclosing class.
     */
    static final class IntHolder {
        public int value;

        private IntHolder() {
        }
    }
}
