package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

/**
 * The test session of the app under test: reads the session's details from the launch intent,
 * starts the session on an activity and keeps the session-wide state (platform, keyboard owner,
 * pending type, the app's TouchTestApi).
 */
public class TouchTestDriver {

	private static final Object LOCK = new Object();
	private static TouchTestDriver INSTANCE;

	private TouchTestDriver() {
	}

	public static TouchTestDriver getInstance() {
		synchronized (LOCK) {
			if (INSTANCE == null) {
				INSTANCE = new TouchTestDriver();
			}
			return INSTANCE;
		}
	}

	/**
	 * True when the intent carries the details of a test session.
	 */
	public boolean doesContainTouchTestDetails(Intent intent) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	/**
	 * True when the intent's session was already handled, so it must not start a session again.
	 */
	public boolean isStaleSession(Activity activity, Intent intent) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	/**
	 * Takes the session details from an intent delivered through onNewIntent.
	 */
	public void setNewIntent(Activity activity, Intent intent) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	public void beforeActivityCreate(Activity activity) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	public void initDriver(Context context) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	public void startSession(Activity activity) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	public boolean isSessionStarted() {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	public boolean isSingleInstance(Activity activity) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	public boolean isActivityVisited(Activity activity) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	/**
	 * The activity the session was started on.
	 */
	public Activity getActivity() {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	/**
	 * True for a TouchTest Web session, false for a native/hybrid one.
	 */
	public boolean isTouchTestWeb() {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	/**
	 * True while typed text waits to be recorded as a type action.
	 */
	public boolean isPendingType() {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	/**
	 * The view that currently owns the soft keyboard, or null.
	 */
	public View getKeyboardOwner() {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	public void setKeyboardOwner(View keyboardOwner) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	/**
	 * The app's own TouchTestApi, or null when the app registers none.
	 */
	public TouchTestApi getTouchTestApi() {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	/**
	 * The TouchTest id of a view (its id name, or null), as the hit-test HUD shows it.
	 */
	public String getTouchTestId(View view) {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}

	/**
	 * Forgets the ids given to views by the last XPath evaluation.
	 */
	public void resetXPathIds() {
		throw new UnsupportedOperationException("Session start from the launch intent, terminate, the app's module, and the start command");
	}
}
