/*
 * Plays back native gestures and actions through the session's task handler, on views added to a
 * Robolectric activity with a 400 by 800 dp screen. startSession launches session "g" and puts a
 * vertical layout into the content view. add places each view in that layout, 300 wide, and idles
 * the looper so the view is laid out before an action looks for it. act and run build a task whose
 * params are arg1, arg2 and so on, hand it to DeviceAgent's handler off the main thread and fail
 * on any counted error. Listeners on the views record what arrived, and the assertions compare
 * those records.
 */
package com.dalnonex.android.touchtest.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalnonex.android.touchtest.taskhandler.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.agent.DeviceAgent;
import standin.agent.MainLooper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class TTGesturePlaybackTest {

	/**
	 * The activity launched for the session; each test's views go into layout, which sits in its
	 * content view.
	 */
	private Activity activity;
	private LinearLayout layout;
	/**
	 * What the views' callbacks received, in order, shared by the listeners within one test.
	 */
	private final List<String> seen = new ArrayList<String>();

	@Before
	public void startSession() {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("SessionID", "g");
		settings.put("WaitTimeout", "3000");
		settings.put("WaitInterval", "50");
		activity = DeviceAgent.launch(DeviceAgent.sessionIntent(settings)).get();
		layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(layout);
	}

	@After
	public void endProcess() throws Exception {
		DeviceAgent.endProcess();
	}

	/**
	 * Gives the view a 300 wide box of the given height below the previous view. It then idles the
	 * main looper so layout is done before the view is returned.
	 */
	private <V extends View> V add(V view, int height) {
		layout.addView(view, new LinearLayout.LayoutParams(300, height));
		ShadowLooper.idleMainLooper();
		return view;
	}

	/**
	 * Maps each positional argument to "arg1", "arg2" and so on. An empty string still fills its
	 * slot, so act("tap", "tag=pad", "", options) puts the options in arg3.
	 */
	private static Map<String, Object> action(String... args) {
		Map<String, Object> action = new HashMap<String, Object>();
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < args.length; i++) {
			params.put("arg" + (i + 1), args[i]);
		}
		action.put("params", params);
		return action;
	}

	private Map<String, Object> act(String name, String... args) throws Exception {
		return run(name, action(args));
	}

	/**
	 * Runs the action through the session's handler and gives its response.
	 */
	private Map<String, Object> run(String name, Map<String, Object> action) throws Exception {
		// The task built from the map goes to the handler through MainLooper.runOffMain, and the
		// handler's response map is returned once its error count is checked.
		Map<String, Object> response = MainLooper.runOffMain(() -> DeviceAgent.handler("g").handleTask(name, new Task(action)));
		assertEquals("0", response.get("totalErrors"));
		return response;
	}

	@Test
	public void tapDoubleTapAndLongPressReachTheButton() throws Exception {
		Button button = add(new Button(activity), 100);
		button.setText("Go");
		button.setOnClickListener(v -> seen.add("click"));
		button.setOnLongClickListener(v -> seen.add("long"));
		final List<Long> holds = new ArrayList<Long>();
		// The trailing && false makes the listener always return false, so the button still
		// handles every touch and fires its click or long click. On each ACTION_UP the time from
		// down to up is added to holds.
		button.setOnTouchListener((v, event) -> event.getAction() == MotionEvent.ACTION_UP && holds.add(event.getEventTime() - event.getDownTime()) && false);
		act("tap", "text=Go");
		act("doubleTap", "text=Go");
		act("longPress", "text=Go");
		// A tap gives one click and a double tap two. The long press gives only "long", because
		// the long-click listener returns add's true and so consumes it. holds gets one entry per
		// ACTION_UP, so index 3 is the long press.
		assertEquals("[click, click, click, long]", seen.toString());
		// the long press is held a little over the long-press timeout (the option is in seconds)
		assertTrue(holds.get(3) > ViewConfiguration.getLongPressTimeout() && holds.get(3) < 1000);
	}

	@Test
	public void typeAndKeyPressFillTheField() throws Exception {
		EditText field = add(new EditText(activity), 100);
		field.setHint("name");
		// A single-line field turns ENTER into an editor action, which the listener writes as the
		// key event's action (0 down, 1 up) and the field's text.
		field.setSingleLine();
		field.setOnEditorActionListener((v, id, event) -> seen.add(event.getAction() + " " + v.getText()));
		act("type", "placeholder=name", "hi");
		// With an empty locator the keys go on after the "hi" already typed, giving "hiAb1".
		act("keyPress", "", "Ab1");
		act("keyPress", "", "Return-Key");
		assertEquals("hiAb1", field.getText().toString());
		// the ENTER key's down and up
		assertEquals("[0 hiAb1, 1 hiAb1]", seen.toString());
	}

	@Test
	public void gesturesReachTheViewWithTheirFingers() throws Exception {
		View pad = add(new View(activity), 300);
		pad.setTag("pad");
		final List<MotionEvent> events = new ArrayList<MotionEvent>();
		// Each event is copied with MotionEvent.obtain because the framework may recycle the one
		// it passes. Returning add's true consumes the whole gesture.
		pad.setOnTouchListener((v, event) -> events.add(MotionEvent.obtain(event)));
		// tap options: two fingers, the first at the offset from the top left
		act("tap", "tag=pad", "", "{\"tapOffset\":\"10,20\",\"touchCount\":\"2\"}");
		// Event 0 is the first finger's down, and event 1 is the first event with both fingers:
		// pointer 0 is at x 10, and pointer 1 is at y 20, level with it.
		assertEquals(10, events.get(1).getX(0), 0.5);
		assertEquals(20, events.get(1).getY(1), 0.5);
		assertEquals(2, events.get(1).getPointerCount());
		events.clear();
		act("swipe", "tag=pad", "left");
		MotionEvent first = events.get(0);
		MotionEvent last = events.get(events.size() - 1);
		// A left swipe moves more than 150 to the left across the 300 wide pad and keeps its
		// height.
		assertTrue(last.getX() < first.getX() - 150);
		assertEquals(first.getY(), last.getY(), 0.5);
		events.clear();
		act("pan", "tag=pad", "30,40");
		// The pan moves by exactly its argument: last minus first is 30 across and 40 down.
		assertEquals(30, events.get(events.size() - 1).getX() - events.get(0).getX(), 0.5);
		assertEquals(40, events.get(events.size() - 1).getY() - events.get(0).getY(), 0.5);
		events.clear();
		act("pinch", "tag=pad", "2");
		float[] spread = twoFingers(events);
		// The fingers' spread at the end divided by their spread at the start is the pinch scale,
		// 2.
		assertEquals(2, Math.hypot(spread[2], spread[3]) / Math.hypot(spread[0], spread[1]), 0.01);
		events.clear();
		// a precision pinch without a recorded sequence finds its element and pinches the same
		act("precisionPinch", "tag=pad", "2");
		spread = twoFingers(events);
		assertEquals(2, Math.hypot(spread[2], spread[3]) / Math.hypot(spread[0], spread[1]), 0.01);
		events.clear();
		// a quarter turn counter-clockwise: the second finger goes from the right to the top
		act("rotate", "tag=pad", String.valueOf(Math.PI / 2));
		float[] turn = twoFingers(events);
		// turn holds the second finger's offset from the first, at the start and at the end. It
		// starts to the right (x > 0, y near 0) and ends above (x near 0, y < 0, since y grows
		// downward).
		assertTrue(turn[0] > 0 && Math.abs(turn[1]) < 0.5 && Math.abs(turn[2]) < 0.5 && turn[3] < 0);
		events.clear();
		// recorded: one finger down at 10,10, a second one 40 to its right, both move 5 down,
		// then they lift one after the other
		act("multiTouch", "tag=pad", "[2,[[10.0,10.0,0],0.05],[[0,0,2],[40.0,0,0],0.05],[[0,5.0,1],[0,5.0,1],0.05],[[0,0,3],[0,0,1],0.05],[[0,0,3],0]]");
		StringBuilder actions = new StringBuilder();
		for (MotionEvent event : events) {
			actions.append(MotionEvent.actionToString(event.getAction())).append(event.getPointerCount()).append(' ');
		}
		// Each entry is an event's action, with the pointer that went down or up, followed by how
		// many pointers it carries.
		assertEquals("ACTION_DOWN1 ACTION_POINTER_DOWN(1)2 ACTION_MOVE2 ACTION_POINTER_UP(0)2 ACTION_UP1 ", actions.toString());
		// The second finger went down 40 to the right of the first at 10, so its x is 50. The last
		// finger lifts after moving 5 down from 10, so its y is 15.
		assertEquals(50, events.get(1).getX(1), 0.5);
		assertEquals(15, events.get(4).getY(), 0.5);
	}

	/**
	 * The vector from the first finger to the second when both went down and when the first
	 * lifted: {x0, y0, x1, y1}.
	 */
	private static float[] twoFingers(List<MotionEvent> events) {
		// Event 1 is the second finger going down. The one before last is the first finger lifting
		// while both are still reported, and the last event is the final up.
		MotionEvent down = events.get(1);
		MotionEvent up = events.get(events.size() - 2);
		return new float[] { down.getX(1) - down.getX(0), down.getY(1) - down.getY(0), up.getX(1) - up.getX(0), up.getY(1) - up.getY(0) };
	}

	@Test
	public void scrollAndScrollToVisibleInAScrollView() throws Exception {
		ScrollView scroll = add(new ScrollView(activity), 300);
		// (Robolectric draws a shown window without advancing the clock: a fading scroll bar
		// would redraw it for ever)
		scroll.setVerticalScrollBarEnabled(false);
		LinearLayout rows = new LinearLayout(activity);
		rows.setOrientation(LinearLayout.VERTICAL);
		// Thirty rows of 100 make 3000 of content in the 300 high scroll view, so it can scroll as
		// far as 2700.
		for (int i = 0; i < 30; i++) {
			TextView row = new TextView(activity);
			row.setText("row " + i);
			rows.addView(row, new LinearLayout.LayoutParams(300, 100));
		}
		scroll.addView(rows);
		ShadowLooper.idleMainLooper();
		act("scroll", "kindof=android.widget.ScrollView", "500");
		// The ScrollView's own scroll lands exactly on the requested 500.
		assertEquals(500, scroll.getScrollY());
		// scrolled from the top until row 25 (at 2500 to 2600) shows in the 300 high view
		act("scrollToVisible", "kindof=android.widget.ScrollView", "text=row 25");
		assertTrue(scroll.getScrollY() >= 2300 && scroll.getScrollY() <= 2500);
	}

	@Test
	public void scrollAndScrollToVisibleByDragsInOtherViews() throws Exception {
		HorizontalScrollView scroll = add(new HorizontalScrollView(activity), 100);
		scroll.setHorizontalScrollBarEnabled(false);
		// Twenty columns of 100 make 2000 across in the 300 wide view.
		LinearLayout columns = new LinearLayout(activity);
		for (int i = 0; i < 20; i++) {
			TextView column = new TextView(activity);
			column.setText("col " + i);
			columns.addView(column, new LinearLayout.LayoutParams(100, 100));
		}
		scroll.addView(columns);
		ShadowLooper.idleMainLooper();
		// a view with no scroll of its own is scrolled by drags, which must not fling
		act("scroll", "kindof=android.widget.HorizontalScrollView", "250,0");
		assertEquals(250, scroll.getScrollX(), 1);
		act("scrollToVisible", "kindof=android.widget.HorizontalScrollView", "text=col 15", "scrollRight");
		// col 15 spans 1500 to 1600. Any scroll strictly between 1200 and 1500 shows at least part
		// of it in the 300 wide view.
		assertTrue(scroll.getScrollX() > 1200 && scroll.getScrollX() < 1500);
	}

	@Test
	public void scrollAndScrollToVisibleInAListView() throws Exception {
		ListView list = add(new ListView(activity), 300);
		list.setVerticalScrollBarEnabled(false);
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			items.add("item " + i);
		}
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
		ShadowLooper.idleMainLooper();
		// the list scrolls and lays out over time, as on a device
		Thread clock = new Thread(() -> {
			while (!Thread.currentThread().isInterrupted()) {
				SystemClock.sleep(5);
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		clock.start();
		// the list scrolls later by itself: waited for until the gesture is complete
		Map<String, Object> scroll = action("kindof=android.widget.ListView", "0,200");
		Map<String, Object> complete = new HashMap<String, Object>();
		complete.put("name", "complete");
		complete.put("command", "output-gestureComplete");
		complete.put("disabled", false);
		complete.put("negate", false);
		complete.put("params", new HashMap<String, String>());
		scroll.put("postActionWaits", Collections.singletonList(complete));
		run("scroll", scroll);
		View top = list.getChildAt(0);
		// The scrolled distance is the first visible position times the row height plus divider,
		// less the first child's top. For example, position 2 with 96 high rows, a divider of 2
		// and a top of -4 gives 2 × 98 + 4 = 200.
		assertEquals(200, list.getFirstVisiblePosition() * (top.getHeight() + list.getDividerHeight()) - top.getTop());
		act("scrollToVisible", "kindof=android.widget.ListView", "text=item 15");
		int first = list.getFirstVisiblePosition();
		// Item 15 lies between the first visible position and the last child shown.
		assertTrue(first <= 15 && 15 < first + list.getChildCount());
		clock.interrupt();
	}

	@Test
	public void orientationAndBackGoToTheActivity() throws Exception {
		// action("") gives a params map holding an empty arg1. The outputs entry asks for the
		// interface orientation after the action runs.
		Map<String, Object> landscape = action("");
		Map<String, Object> output = new HashMap<String, Object>();
		output.put("name", "orientation");
		output.put("command", "output-interfaceOrientation");
		output.put("errorOnly", false);
		output.put("params", new HashMap<String, String>());
		landscape.put("outputs", Collections.singletonList(output));
		Map<String, Object> response = run("setLandscapeRight", landscape);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		// The output's value is read from the first entry of the response's outputs list.
		assertEquals("UIInterfaceOrientationLandscapeRight", ((Map<?, ?>) ((List<?>) response.get("outputs")).get(0)).get("value"));
		act("setOrientation", "UIInterfaceOrientationPortraitUpsideDown");
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
		// back, given an empty argument, finishes the activity.
		act("back", "");
		assertTrue(activity.isFinishing());
	}
}
