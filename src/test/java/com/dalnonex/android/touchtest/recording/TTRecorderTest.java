/*
 * Feeds synthetic touches and key events through the window of a recording session and checks what
 * TTRecorder records: which gesture each sequence becomes, the locator of the view hit, and the
 * gesture's options. The time arguments of the touch helpers are event times in milliseconds, not
 * real waits, so a long press or a double tap is made by the timestamps alone. Each test calls
 * Touches.settle before reading getRecordedActions, and one test checks that two gestures sent
 * before the first is recorded still come out as two separate actions. The last tests cover the
 * preference helper and a playback session, where nothing is recorded.
 */
package com.dalnonex.android.touchtest.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.locator.Locator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.agent.DeviceAgent;
import standin.agent.Touches;

@RunWith(RobolectricTestRunner.class)
public class TTRecorderTest {

	/**
	 * The launched activity; views are added to its content frame.
	 */
	private Activity activity;
	/**
	 * Sends touches through the window callback; the popup test points it at the popup's root view
	 * instead.
	 */
	private Touches touches;

	@After
	public void endProcess() throws Exception {
		DeviceAgent.endProcess();
	}

	/**
	 * Launches the app in a session of the mode, once its window is wrapped.
	 */
	private void launch(String mode) {
		Map<String, String> settings = new LinkedHashMap<String, String>();
		// A SessionID per mode keeps record and playback sessions apart.
		settings.put("SessionID", "rec-" + mode);
		settings.put("Mode", mode);
		activity = DeviceAgent.launch(DeviceAgent.sessionIntent(settings)).get();
		TTActivityManager.getInstance().getCurrentActivity();
		touches = new Touches(activity.getWindow().getCallback());
	}

	private <V extends View> V add(V view, int id, int left, int top, int width, int height) {
		// Width and height with left and top margins place the view at fixed pixels in the content
		// frame.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.leftMargin = left;
		params.topMargin = top;
		view.setId(id);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, params);
		// Lays the view out so its location and size are known before a touch is aimed at it.
		ShadowLooper.idleMainLooper();
		return view;
	}

	/**
	 * A finger going down and up at the view's centre, held for the duration.
	 */
	private void tap(View view, long time, long duration) {
		int[] at = new int[2];
		// Window coordinates, as the touches go through the window callback.
		view.getLocationInWindow(at);
		// Aimed at the centre: a 200 by 80 button is hit 100,40 from its corner, which is the
		// tapOffset the first test expects.
		touches.send("down", 0, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2, time);
		touches.send("up", 0, at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2, time + duration);
	}

	/**
	 * One finger dragged by (dx, dy) in steps 20 ms apart, then held still for hold ms.
	 */
	private void drag(long time, float x, float y, float dx, float dy, int steps, long hold) {
		touches.send("down", 0, x, y, time);
		for (int i = 1; i <= steps; i++) {
			// Even steps: dx 150 in 5 steps moves 30 px each 20 ms.
			touches.send("move", 0, x + dx * i / steps, y + dy * i / steps, time + 20 * i);
		}
		// The finger lifts hold ms after the last move, 100 + hold after the start for 5 steps.
		touches.send("up", 0, x + dx, y + dy, time + 20 * steps + hold);
	}

	private static List<String> names(List<TTRecordedAction> actions) {
		List<String> names = new ArrayList<String>();
		for (TTRecordedAction action : actions) {
			names.add(action.getAction());
		}
		return names;
	}

	private static String locator(TTRecordedAction action) {
		// The recorded locator carries every strategy; its primary value, e.g. "id=button1", is
		// compared.
		return Locator.parse((String) action.getMap().get("locator")).getPrimaryValue();
	}

	@Test
	public void tapOnAButtonRecordsOneTapNamingTheButton() throws Exception {
		launch("record");
		Button button = add(new Button(activity), android.R.id.button1, 20, 40, 200, 80);
		button.setText("OK");
		tap(button, 0, 80);
		Touches.settle();
		List<TTRecordedAction> actions = TTRecorder.getRecordedActions();
		assertEquals(1, actions.size());
		assertEquals("tap", actions.get(0).getAction());
		assertEquals("id=button1", locator(actions.get(0)));
		// every strategy the button has, the XPaths following the element hierarchy
		Locator all = Locator.parse((String) actions.get(0).getMap().get("locator"));
		assertEquals("OK", all.getLocators().get("text"));
		assertEquals("android.widget.Button", all.getLocators().get("classname"));
		assertEquals("//Button[@id='button1']", all.getXpathLocators().get("xpath_id"));
		// A class-name XPath indexes from 1, so the only Button is (//Button)[1].
		assertEquals("xpath=(//Button)[1]", all.getXpathLocators().get("xpath_classname"));
		assertTrue(all.getXpathLocators().get("xpath_full").endsWith("/FrameLayout[1]/Button[1]"));
		Map<?, ?> options = (Map<?, ?>) actions.get(0).getMap().get("options");
		// The offset is from the button's corner and the duration is in seconds: 80 ms gives
		// "0.08".
		assertEquals("100.0,40.0", options.get("tapOffset"));
		assertEquals("0.08", options.get("duration"));
		assertEquals("1", options.get("tapCount"));
	}

	@Test
	public void tapInAPopupIsRecordedOnThePopupsView() throws Exception {
		launch("record");
		Button button = new Button(activity);
		button.setId(android.R.id.button2);
		PopupWindow popup = new PopupWindow(button, 200, 100);
		popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, 50, 300);
		ShadowLooper.idleMainLooper();
		// the window tracker finds the popup and becomes its touch interceptor
		for (int i = 0; i < 500 && TTActivityManager.getInstance().getCurrentActivity().getPopup() != popup; i++) {
			Thread.sleep(10);
		}
		assertSame(popup, TTActivityManager.getInstance().getCurrentActivity().getPopup());
		// Touches in the popup go to its own root view, not the activity's window.
		touches = new Touches(button.getRootView());
		int[] at = new int[2];
		button.getLocationOnScreen(at);
		// 30,20 inside the button, recorded below as tapOffset "30.0,20.0".
		touches.send("down", 0, at[0] + 30, at[1] + 20, 0);
		touches.send("up", 0, at[0] + 30, at[1] + 20, 80);
		Touches.settle();
		List<TTRecordedAction> actions = TTRecorder.getRecordedActions();
		assertEquals("[tap]", names(actions).toString());
		assertEquals("id=button2", locator(actions.get(0)));
		assertEquals("30.0,20.0", ((Map<?, ?>) actions.get(0).getMap().get("options")).get("tapOffset"));
	}

	@Test
	public void quickTapsAreADoubleTapAndAHeldTapALongPress() throws Exception {
		launch("record");
		Button button = add(new Button(activity), android.R.id.button1, 20, 40, 200, 80);
		// Second down 100 ms after the first up, close enough for one doubleTap action.
		tap(button, 0, 60);
		tap(button, 160, 60);
		Touches.settle();
		// Held 900 ms, which records a longPress.
		tap(button, 2000, 900);
		Touches.settle();
		List<TTRecordedAction> actions = TTRecorder.getRecordedActions();
		assertEquals("[doubleTap, longPress]", names(actions).toString());
		assertEquals("id=button1", locator(actions.get(0)));
	}

	@Test
	public void dragsAreAPanOrASwipe() throws Exception {
		launch("record");
		View area = add(new FrameLayout(activity), android.R.id.widget_frame, 0, 0, 300, 300);
		area.setClickable(true);
		// held still before lifting: a pan
		drag(0, 50, 100, 150, 0, 5, 300);
		Touches.settle();
		// lifted while moving fast: a swipe
		drag(2000, 250, 200, 0, -150, 5, 20);
		Touches.settle();
		List<TTRecordedAction> actions = TTRecorder.getRecordedActions();
		assertEquals("[pan, swipe]", names(actions).toString());
		assertEquals("id=widget_frame", locator(actions.get(0)));
		int[] at = new int[2];
		area.getLocationInWindow(at);
		// The pan's offset is where it began, measured from the view's corner in the window.
		assertEquals((50f - at[0]) + "," + (100f - at[1]), actions.get(0).getMap().get("offset"));
		assertEquals("up", actions.get(1).getMap().get("direction"));
	}

	@Test
	public void twoFingersArePinchRotateOrMultiTouch() throws Exception {
		launch("record");
		View area = add(new View(activity), android.R.id.icon, 0, 0, 300, 300);
		area.setClickable(true);
		// spread from 100 to 200 apart
		twoFingers(0, 100, 150, 200, 150, 50, 150, 250, 150);
		// the second finger turns 30 degrees counter-clockwise about the first
		twoFingers(1000, 100, 150, 200, 150, 100, 150, 186.6f, 100);
		// both fingers move alike
		twoFingers(2000, 100, 150, 200, 150, 100, 200, 200, 200);
		List<TTRecordedAction> actions = TTRecorder.getRecordedActions();
		assertEquals("[pinch, rotate, multiTouch]", names(actions).toString());
		// The fingers go from 100 to 200 apart, so scale is 200 / 100 = 2.
		assertEquals(2.0, ((Number) actions.get(0).getMap().get("scale")).doubleValue(), 0.01);
		// The second finger's vector from the first turns from (100,0) to (86.6,-50), 30 degrees
		// with screen y down, π/6 radians.
		assertEquals(Math.PI / 6, ((Number) actions.get(1).getMap().get("radians")).doubleValue(), 0.01);
		assertEquals("id=icon", locator(actions.get(1)));
		// precision is JSON text; its first number is 2 here.
		assertTrue(((String) actions.get(2).getMap().get("precision")).startsWith("[2,[["));
	}

	@Test
	public void eachGestureKeepsItsOwnViewOffsetAndJourney() throws Exception {
		launch("record");
		View area = add(new View(activity), android.R.id.icon, 0, 0, 300, 300);
		area.setClickable(true);
		Button button = add(new Button(activity), android.R.id.button1, 20, 340, 200, 80);
		twoFingers(0, 100, 150, 200, 150, 50, 150, 250, 150);
		tap(button, 1000, 60);
		Touches.settle();
		// two taps far apart, the second sent before the first is recorded
		touches.send("down", 0, 50, 100, 3000);
		touches.send("up", 0, 50, 100, 3060);
		touches.send("down", 0, 260, 110, 3260);
		touches.send("up", 0, 260, 110, 3320);
		Touches.settle();
		// a fast swipe right, then a tap before the swipe is recorded
		drag(5000, 50, 200, 150, 0, 5, 20);
		tap(button, 5370, 60);
		Touches.settle();
		List<TTRecordedAction> actions = TTRecorder.getRecordedActions();
		// The two taps at 3000 and 3260 are 210 px apart, so they stay two taps, not a double tap.
		assertEquals("[pinch, tap, tap, tap, swipe, tap]", names(actions).toString());
		assertEquals("id=button1", locator(actions.get(1)));
		int[] at = new int[2];
		area.getLocationOnScreen(at);
		// Each tap keeps its own offset, measured from the area's corner on screen.
		assertEquals((50f - at[0]) + "," + (100f - at[1]), ((Map<?, ?>) actions.get(2).getMap().get("options")).get("tapOffset"));
		assertEquals((260f - at[0]) + "," + (110f - at[1]), ((Map<?, ?>) actions.get(3).getMap().get("options")).get("tapOffset"));
		// The swipe ends at 5120 and the tap comes 250 ms later, yet the swipe keeps its own
		// direction.
		assertEquals("right", actions.get(4).getMap().get("direction"));
		// The JSONArray constructor throws on text that is not a JSON array, failing the test.
		new JSONArray((String) actions.get(5).getMap().get("precision"));
	}

	private void twoFingers(long time, float x0, float y0, float x1, float y1, float toX0, float toY0, float toX1, float toY1)
			throws Exception {
		// Second finger down 10 ms after the first, moves at 60 and 70 ms, lifts in reverse order,
		// then settles so each pair is recorded alone.
		touches.send("down", 0, x0, y0, time);
		touches.send("down", 1, x1, y1, time + 10);
		touches.send("move", 0, toX0, toY0, time + 60);
		touches.send("move", 1, toX1, toY1, time + 70);
		touches.send("up", 1, toX1, toY1, time + 120);
		touches.send("up", 0, toX0, toY0, time + 130);
		Touches.settle();
	}

	@Test
	public void textTypedAfterATapIsRecordedWhenTypingEnds() throws Exception {
		launch("record");
		EditText edit = add(new EditText(activity), android.R.id.edit, 20, 40, 200, 60);
		tap(edit, 0, 80);
		Touches.settle();
		// Focus sends the key events below to the field.
		edit.requestFocus();
		type(KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_ENTER);
		// a tap with nothing typed before the return records no type
		tap(edit, 2000, 80);
		Touches.settle();
		type(KeyEvent.KEYCODE_ENTER);
		List<TTRecordedAction> actions = TTRecorder.getRecordedActions();
		assertEquals("[tap, type, tap]", names(actions).toString());
		assertEquals("hi", actions.get(1).getMap().get("value"));
		assertEquals("id=edit", locator(actions.get(1)));
	}

	private void type(int... keys) {
		for (int key : keys) {
			// Through the window callback, the same path the touches take.
			activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		}
	}

	@Test
	public void preferenceTapsAreRecordedByKeyAndChoice() throws Exception {
		launch("record");
		ListPreference preference = new ListPreference(activity);
		preference.setKey("color");
		preference.setValue("red");
		TTPreferenceRecorderHelper helper = new TTPreferenceRecorderHelper();
		// the screen plays no part in what is recorded
		helper.beforeClick((PreferenceScreen) null, preference);
		// The choice is recorded as key=value, using the current value "red"; false records
		// key=cancel.
		helper.beforeClick(preference, true);
		helper.beforeClick(preference, false);
		List<String> locators = new ArrayList<String>();
		for (TTRecordedAction action : TTRecorder.getRecordedActions()) {
			locators.add(action.getAction() + " " + action.getMap().get("locator"));
		}
		assertEquals("[tap pref=color, tap color=red, tap color=cancel]", locators.toString());
	}

	@Test
	public void nothingIsRecordedOutsideARecordingSession() throws Exception {
		launch("playback");
		Button button = add(new Button(activity), android.R.id.button1, 20, 40, 200, 80);
		// A playback session is not recording, so neither the tap nor the preference click below
		// adds an action.
		assertFalse(TTRecorder.isRecording());
		tap(button, 0, 80);
		Touches.settle();
		new TTPreferenceRecorderHelper().beforeClick(new ListPreference(activity), true);
		assertTrue(TTRecorder.getRecordedActions().isEmpty());
	}
}
