package com.dalnonex.android.touchtest;

import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's side of a session. The driver tells it on the UI thread when a capture starts and
 * ends, and asks it for app-internal values: the app registers a named action for each value it
 * can give. An app may subclass it to react to the notifications.
 */
public class TouchTestApi {

	/**
	 * An app-internal value: computed from the arguments of the output that asks for it.
	 */
	public interface AppInternalAction {
		String perform(HashMap<String, String> arguments);
	}

	private final Map<String, AppInternalAction> appInternalActions = new ConcurrentHashMap<String, AppInternalAction>();
	private volatile boolean touchTestStarted;

	/**
	 * Registers the action answering functionName; a null action removes it.
	 */
	public void setAppInternalAction(String functionName, AppInternalAction action) {
		if (action == null) {
			appInternalActions.remove(functionName);
		} else {
			appInternalActions.put(functionName, action);
		}
	}

	public boolean isTouchTestStarted() {
		return touchTestStarted;
	}

	public void notifyTouchTestStarted(View view, String message) {
		touchTestStarted = true;
		TTLog.log("TouchTestApi: started on " + view + (message == null || message.isEmpty() ? "" : " (" + message + ")"));
	}

	public void notifyTouchTestStartedWithError() {
		touchTestStarted = true;
		TTLog.log("TouchTestApi: started with an error");
	}

	public void notifyTouchTestEnded() {
		touchTestStarted = false;
		TTLog.log("TouchTestApi: ended");
	}

	/**
	 * The value of the action registered under functionName; an unknown name fails with
	 * AppInternalActionNotFound.
	 */
	public String performAppInternalAction(String functionName, HashMap<String, String> arguments) {
		AppInternalAction action = functionName == null ? null : appInternalActions.get(functionName);
		if (action == null) {
			throw new TouchTestDriverException("TouchTestDriverException.AppInternalActionNotFound", functionName);
		}
		return action.perform(arguments);
	}
}
