package com.dalnonex.android.touchtest;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;

import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The test session of the app under test: reads the session's details from the launch intent,
 * starts the session on an activity and keeps the session-wide state (platform, keyboard owner,
 * pending type, the app's TouchTestApi).
 * <p>
 * The details travel in the intent's data URI, touchtest://session?SessionID=...&amp;Mode=playback:
 * its query parameters are the session's settings (SessionID, Mode "playback" or "record",
 * Platform "NATIVE_AND_HYBRID" or "TOUCHTEST_WEB", WaitTimeout, WaitInterval, HUDEnabled) and go
 * as they are to the session's TTAutomationTaskHandler.
 */
public class TouchTestDriver {

	public static final String SCHEME = "touchtest";
	public static final String SESSION_ID = "SessionID";
	public static final String MODE = "Mode";
	public static final String MODE_RECORD = "record";
	public static final String PLATFORM = "Platform";

	private static final Object LOCK = new Object();
	private static TouchTestDriver INSTANCE;

	/** Session ids that already started a session in this process. */
	private final Set<String> startedSessionIds = new HashSet<String>();
	/** Activity classes a session was started on. */
	private final Set<String> visitedActivities = new HashSet<String>();
	/** XPath ids given to views by the current XPath evaluation, and the way back. */
	private final Map<View, String> xpathIds = new WeakHashMap<View, String>();
	private final Map<String, View> xpathViews = new HashMap<String, View>();
	private Intent newIntent;
	/** The settings read from the launch intent, which the next session starts with. */
	private Map<String, String> launchSettings;
	/** The settings of the session started last. */
	private Map<String, String> settings = new HashMap<String, String>();
	private Context context;
	private Activity activity;
	private boolean pendingType;
	private View keyboardOwner;
	private TouchTestApi touchTestApi;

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
	 * The session settings carried by the intent: the query parameters of its touchtest: data
	 * URI, or null when it carries none (no such URI or no SessionID).
	 */
	private static Map<String, String> readSettings(Intent intent) {
		Uri uri = intent == null ? null : intent.getData();
		if (uri == null || !SCHEME.equals(uri.getScheme()) || uri.getQueryParameter(SESSION_ID) == null) {
			return null;
		}
		Map<String, String> result = new HashMap<String, String>();
		for (String name : uri.getQueryParameterNames()) {
			result.put(name, uri.getQueryParameter(name));
		}
		return result;
	}

	/**
	 * True when the intent carries the details of a test session.
	 */
	public boolean doesContainTouchTestDetails(Intent intent) {
		return readSettings(intent) != null;
	}

	/**
	 * True when the intent's session was already handled, so it must not start a session again:
	 * its SessionID already started one, or the intent is replayed from the recent tasks.
	 */
	public boolean isStaleSession(Activity activity, Intent intent) {
		Map<String, String> intentSettings = readSettings(intent);
		if (intentSettings == null) {
			return false;
		}
		synchronized (LOCK) {
			return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
					|| startedSessionIds.contains(intentSettings.get(SESSION_ID));
		}
	}

	/**
	 * Takes the session details from an intent delivered through onNewIntent.
	 */
	public void setNewIntent(Activity activity, Intent intent) {
		newIntent = intent;
	}

	/**
	 * Reads the settings of the session to start from the new intent, if one was delivered, else
	 * from the activity's own.
	 */
	public void beforeActivityCreate(Activity activity) {
		launchSettings = readSettings(newIntent != null ? newIntent : activity.getIntent());
		newIntent = null;
	}

	/**
	 * Keeps the app's context, whose resources name the views' ids.
	 */
	public void initDriver(Context context) {
		this.context = context;
	}

	/**
	 * Starts the window tracking (the hit-test updater in record mode only), then registers the
	 * session's task handler in TTSessionDictionary under its SessionID.
	 */
	public void startSession(Activity activity) {
		settings = launchSettings;
		String sessionId = settings.get(SESSION_ID);
		TTLog.log("TouchTestDriver: starting session " + sessionId + " on " + activity);
		synchronized (LOCK) {
			this.activity = activity;
			startedSessionIds.add(sessionId);
			visitedActivities.add(activity.getClass().getName());
		}
		TTActivityManager.getInstance().init(activity, isRecordSession());
		TTSessionDictionary.getSharedManager().setObjectForKey(new TTAutomationTaskHandler(settings), sessionId);
	}

	/**
	 * True while the session started last has not terminated (its handler is registered).
	 */
	public boolean isSessionStarted() {
		String sessionId = settings.get(SESSION_ID);
		return sessionId != null && TTSessionDictionary.getSharedManager().objectForKey(sessionId) != null;
	}

	/**
	 * True for a session that records (Mode=record) rather than plays back.
	 */
	public boolean isRecordSession() {
		return MODE_RECORD.equalsIgnoreCase(settings.get(MODE));
	}

	public boolean isSingleInstance(Activity activity) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).launchMode
					== ActivityInfo.LAUNCH_SINGLE_INSTANCE;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public boolean isActivityVisited(Activity activity) {
		synchronized (LOCK) {
			return visitedActivities.contains(activity.getClass().getName());
		}
	}

	/**
	 * The activity the session was started on.
	 */
	public Activity getActivity() {
		return activity;
	}

	/**
	 * True for a TouchTest Web session, false for a native/hybrid one.
	 */
	public boolean isTouchTestWeb() {
		return TTPlatform.TOUCHTEST_WEB.name().equalsIgnoreCase(settings.get(PLATFORM));
	}

	/**
	 * True while typed text waits to be recorded as a type action.
	 */
	public boolean isPendingType() {
		return pendingType;
	}

	public void setPendingType(boolean pendingType) {
		this.pendingType = pendingType;
	}

	/**
	 * The view that currently owns the soft keyboard, or null.
	 */
	public View getKeyboardOwner() {
		return keyboardOwner;
	}

	public void setKeyboardOwner(View keyboardOwner) {
		this.keyboardOwner = keyboardOwner;
	}

	/**
	 * The app's own TouchTestApi, or null when the app registers none.
	 */
	public TouchTestApi getTouchTestApi() {
		return touchTestApi;
	}

	/**
	 * Registers the app's TouchTestApi.
	 */
	public void setTouchTestApi(TouchTestApi touchTestApi) {
		this.touchTestApi = touchTestApi;
	}

	/**
	 * The TouchTest id of a view (its id name, or null), as the hit-test HUD shows it.
	 */
	public String getTouchTestId(View view) {
		if (view.getId() == View.NO_ID) {
			return null;
		}
		try {
			return context.getResources().getResourceEntryName(view.getId());
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/**
	 * The XPath id of the view in the current evaluation: the one it got, or the next free one.
	 */
	public String getXPathId(View view) {
		synchronized (xpathIds) {
			String id = xpathIds.get(view);
			if (id == null) {
				id = Integer.toString(xpathViews.size());
				xpathIds.put(view, id);
				xpathViews.put(id, view);
			}
			return id;
		}
	}

	/**
	 * The view that got the XPath id in the current evaluation, or null.
	 */
	public View getViewForXPathId(String id) {
		synchronized (xpathIds) {
			return xpathViews.get(id);
		}
	}

	/**
	 * Forgets the ids given to views by the last XPath evaluation.
	 */
	public void resetXPathIds() {
		synchronized (xpathIds) {
			xpathIds.clear();
			xpathViews.clear();
		}
	}
}
