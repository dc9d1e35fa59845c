package com.dalnonex.android.touchtest.taskhandler;

import com.dalnonex.android.touchtest.TTAppActionOutput;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * What automation task handlers share: the wait settings (all in ms), the HUD flag, and the
 * kinds of wait. A wait map names what it waits for under "command": one of the reserved
 * commands below, or an output command whose value is polled.
 */
public abstract class TTAbstractAutomationTaskHandler {
	/** Waits until the window manager reports a view change after the action. */
	public static final String WAIT_VIEW_CHANGE = "viewChange";
	/** Sleeps for params.arg1 ms. */
	public static final String WAIT_TIME_DELAY = "timeDelay";
	/** Waits until a web view has finished loading a page. */
	public static final String WAIT_WEB_PAGE_LOAD = "webPageLoad";
	/** Does nothing. */
	public static final String WAIT_NO_OP = "noOp";

	/** Outputs answering "true" or "false". */
	private static final Set<TTAppActionOutput> BOOLEAN_OUTPUTS = EnumSet.of(
			TTAppActionOutput.IS_DEVICE_LANDSCAPE, TTAppActionOutput.IS_DEVICE_PORTRAIT,
			TTAppActionOutput.IS_ELEMENT_CHECKED, TTAppActionOutput.IS_ELEMENT_ENABLED,
			TTAppActionOutput.IS_ELEMENT_EXCLUSIVE_TOUCH, TTAppActionOutput.IS_ELEMENT_MULTIPLE_TOUCH_ENABLED,
			TTAppActionOutput.IS_ELEMENT_OPAQUE, TTAppActionOutput.IS_ELEMENT_PRESENT,
			TTAppActionOutput.IS_ELEMENT_USER_INTERACTION_ENABLED, TTAppActionOutput.IS_ELEMENT_VISIBLE,
			TTAppActionOutput.IS_GESTURE_COMPLETE, TTAppActionOutput.IS_INTERFACE_LANDSCAPE,
			TTAppActionOutput.IS_INTERFACE_PORTRAIT, TTAppActionOutput.IS_RETINA_DISPLAY,
			TTAppActionOutput.HYBRID_WEB_IS_ELEMENT_CHECKED, TTAppActionOutput.HYBRID_WEB_IS_ELEMENT_PRESENT,
			TTAppActionOutput.HYBRID_WEB_IS_ELEMENT_VISIBLE, TTAppActionOutput.HYBRID_WEB_IS_TEXT_PRESENT,
			TTAppActionOutput.TTW_IS_ELEMENT_CHECKED, TTAppActionOutput.TTW_IS_ELEMENT_PRESENT,
			TTAppActionOutput.TTW_IS_ELEMENT_VISIBLE, TTAppActionOutput.TTW_IS_TEXT_PRESENT);

	private static volatile int waitTimeout = 30000;
	/** Pause between two polls of a wait, and after each web action. */
	public static volatile int waitInterval = 500;
	/** How long a web view that is interactive but not complete is waited for. */
	private static volatile int waitInteractiveTimeout = 10000;
	private static volatile boolean hudEnabled = false;

	public static int getWaitTimeout() {
		return waitTimeout;
	}

	public static void setWaitTimeout(int timeout) {
		waitTimeout = timeout;
	}

	public static int getWaitInterval() {
		return waitInterval;
	}

	public static void setWaitInterval(int interval) {
		waitInterval = interval;
	}

	public static int getWaitInteractiveTimeout() {
		return waitInteractiveTimeout;
	}

	public static boolean isHUDEnabled() {
		return hudEnabled;
	}

	public static void setHudEnabled(boolean enabled) {
		hudEnabled = enabled;
	}

	protected static boolean isViewChangeWait(Map<String, Object> wait) {
		return isCommand(wait, WAIT_VIEW_CHANGE);
	}

	protected static boolean isTimeDelayWait(Map<String, Object> wait) {
		return isCommand(wait, WAIT_TIME_DELAY);
	}

	protected static boolean isWebPageLoadWait(Map<String, Object> wait) {
		return isCommand(wait, WAIT_WEB_PAGE_LOAD);
	}

	protected static boolean isNoOpWait(Map<String, Object> wait) {
		return isCommand(wait, WAIT_NO_OP);
	}

	/**
	 * True when the wait's command is an output answering "true" or "false".
	 */
	protected static boolean isBooleanWait(Map<String, Object> wait) {
		TTAppActionOutput output = TTAppActionOutput.getAppActionOutputFromString((String) wait.get("command"));
		return output != null && BOOLEAN_OUTPUTS.contains(output);
	}

	/**
	 * Puts the value under the key; a null value is left out.
	 */
	protected static void putResponseValue(Map<String, Object> response, String key, String value) {
		if (value != null) {
			response.put(key, value);
		}
	}

	private static boolean isCommand(Map<String, Object> wait, String command) {
		return command.equalsIgnoreCase((String) wait.get("command"));
	}
}
