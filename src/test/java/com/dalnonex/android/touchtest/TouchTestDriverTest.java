/*
 * Robolectric tests of how the driver starts and ends sessions from launch intents. Each test
 * launches LdcActivity through DeviceAgent with a settings map holding SessionID and Mode
 * playback, and sometimes Platform. It then checks the driver, the activity manager, and the task
 * handler that DeviceAgent finds under the session id. A session is ended through its handler's
 * handleTerminate, run off the main looper, and endProcess runs after every test.
 */
package com.dalnonex.android.touchtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.dalnonex.android.proxy.TTWindowCallback12;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.pelmebex.ldc.LdcActivity;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.agent.DeviceAgent;
import standin.agent.MainLooper;

@RunWith(RobolectricTestRunner.class)
public class TouchTestDriverTest {

	@After
	public void endProcess() throws Exception {
		DeviceAgent.endProcess();
	}

	/**
	 * Settings for a playback session of the given id; callers may add entries, such as Platform,
	 * before passing it to sessionIntent.
	 */
	private static Map<String, String> settings(String sessionId) {
		Map<String, String> settings = new LinkedHashMap<String, String>();
		settings.put("SessionID", sessionId);
		settings.put("Mode", "playback");
		return settings;
	}

	@Test
	public void launchWithDetailsStartsOneSessionOnTheActivityWindow() throws Exception {
		// A launch whose intent carries the session details registers a task handler under the
		// session id. It also makes the driver's activity the launched one.
		ActivityController<LdcActivity> controller = DeviceAgent.launch(DeviceAgent.sessionIntent(settings("s1")));
		LdcActivity activity = controller.get();
		assertNotNull(DeviceAgent.handler("s1"));
		assertTrue(TouchTestDriver.getInstance().isSessionStarted());
		assertSame(activity, TouchTestDriver.getInstance().getActivity());
		// The window tracker finds the activity's window and wraps its callback.
		assertSame(activity, TTActivityManager.getInstance().getCurrentActivity().getActivity());
		Window.Callback callback = activity.getWindow().getCallback();
		assertTrue(callback instanceof TTWindowCallback12);
		// The wrapper forwards to the activity: BACK finishes it.
		callback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		callback.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sessionSettingsAndViewIds() {
		Map<String, String> settings = settings("s2");
		settings.put("Platform", "TOUCHTEST_WEB");
		LdcActivity activity = DeviceAgent.launch(DeviceAgent.sessionIntent(settings)).get();
		TouchTestDriver driver = TouchTestDriver.getInstance();
		// Platform TOUCHTEST_WEB makes the driver a web session, and Mode playback means it is not
		// a record session.
		assertTrue(driver.isTouchTestWeb());
		assertFalse(driver.isRecordSession());
		// A view's TouchTest id is its resource id's name; no id or a generated one gives none.
		View content = activity.findViewById(android.R.id.content);
		assertEquals("content", driver.getTouchTestId(content));
		View child = ((ViewGroup) content).getChildAt(0);
		assertNull(driver.getTouchTestId(child));
		child.setId(View.generateViewId());
		assertNull(driver.getTouchTestId(child));
		// XPath ids hold within one evaluation and start over after a reset.
		assertEquals("0", driver.getXPathId(content));
		assertEquals("1", driver.getXPathId(child));
		assertEquals("0", driver.getXPathId(content));
		assertSame(child, driver.getViewForXPathId("1"));
		driver.resetXPathIds();
		assertNull(driver.getViewForXPathId("1"));
		assertEquals("0", driver.getXPathId(child));
	}

	@Test
	public void launchWithoutDetailsOrStaleStartsNone() throws Exception {
		// An intent without SessionID starts no session and leaves the activity manager not
		// running.
		ActivityController<LdcActivity> plain = DeviceAgent.launch(new Intent(RuntimeEnvironment.getApplication(), LdcActivity.class));
		assertFalse(TouchTestDriver.getInstance().isSessionStarted());
		assertFalse(TTActivityManager.getInstance().isRunning());
		// The details may also come with a new intent to the running activity.
		plain.newIntent(DeviceAgent.sessionIntent(settings("s3")));
		assertNotNull(DeviceAgent.handler("s3"));
		assertSame(plain.get(), TouchTestDriver.getInstance().getActivity());
		// Once s3 is terminated, its id counts as already run, so the newIntent and launch with s3
		// below register no handler.
		terminate("s3");
		// A session id that already ran, or an intent replayed from the recent tasks, is stale.
		plain.newIntent(DeviceAgent.sessionIntent(settings("s3")));
		DeviceAgent.launch(DeviceAgent.sessionIntent(settings("s3")));
		// s4 has never run, but FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks the intent as replayed
		// from the recent tasks, so it is refused too.
		DeviceAgent.launch(DeviceAgent.sessionIntent(settings("s4")).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
		assertNull(DeviceAgent.handler("s3"));
		assertNull(DeviceAgent.handler("s4"));
		assertFalse(TouchTestDriver.getInstance().isSessionStarted());
	}

	@Test
	public void terminateRemovesTheSessionAndHandsBackToTheDeviceAgent() throws Exception {
		DeviceAgent.launch(DeviceAgent.sessionIntent(settings("s5")));
		terminate("s5");
		assertNull(DeviceAgent.handler("s5"));
		assertFalse(TouchTestDriver.getInstance().isSessionStarted());
		// On termination the driver starts an ACTION_VIEW intent whose data URI names the ended
		// session. The test reads it as the application's next started activity.
		Intent agent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, agent.getAction());
		assertEquals("touchtestagent://sessionTerminated?SessionID=s5", agent.getDataString());
	}

	private static void terminate(String sessionId) throws Exception {
		final TTAutomationTaskHandler handler = DeviceAgent.handler(sessionId);
		// The lambda returns null because runOffMain takes a task that returns a value;
		// handleTerminate itself returns nothing.
		MainLooper.runOffMain(() -> {
			handler.handleTerminate();
			return null;
		});
	}
}
