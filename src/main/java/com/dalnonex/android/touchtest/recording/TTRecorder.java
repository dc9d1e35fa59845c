package com.dalnonex.android.touchtest.recording;

import android.graphics.PointF;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTAppAction;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.LocatorSettings;
import com.dalnonex.android.touchtest.locator.LocatorStrategy;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;
import com.dalnonex.android.utils.TTUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Turns what the recording sees into recorded actions (built with TTRecordedActionBuilder) and
 * hands them on in order.
 */
public class TTRecorder {

	private static final TTRecorder INSTANCE = new TTRecorder();

	/**
	 * Minimum turn (radians) of a two-finger gesture recorded as a rotate, and minimum change of
	 * the fingers' distance recorded as a pinch.
	 */
	private static final double ROTATE_ANGLE = Math.PI / 12;
	private static final double PINCH_CHANGE = 0.1;

	/**
	 * The recorded actions in the order they were recorded; the device agent reads them.
	 */
	private static final List<TTRecordedAction> recordedActions = new ArrayList<TTRecordedAction>();

	/**
	 * Whether the last gesture counts as a recorded action (a web select or date tap does not).
	 */
	private static volatile boolean didRecordAnAction;

	/**
	 * The text of the keyboard owner when it got the keyboard, to tell what was typed since.
	 */
	private static String textBeforeTyping;

	private TTRecorder() {
	}

	public static TTRecorder getInstance() {
		return INSTANCE;
	}

	/**
	 * True while a recording session runs.
	 */
	public static boolean isRecording() {
		TouchTestDriver driver = TouchTestDriver.getInstance();
		return driver.isSessionStarted() && driver.isRecordSession();
	}

	public static void addAction(TTRecordedAction action) {
		addRecordedAction(null, action);
	}

	/**
	 * Records an action made on the view (null when no view is involved). A two-finger multi-touch
	 * is recorded as a pinch or rotate when the fingers spread, closed or turned; a tap on a text
	 * field gives it the keyboard, so what is typed there next is a pending type.
	 */
	public static void addRecordedAction(View view, TTRecordedAction action) {
		if (TTAppAction.MULTI_TOUCH.toString().equals(action.getAction())) {
			action = twoFingerAction(action);
		}
		action.setTimestamp(System.currentTimeMillis());
		synchronized (recordedActions) {
			recordedActions.add(action);
		}
		didRecordAnAction = true;
		TTLog.log("======> Recorded action: " + action);
		if (view instanceof TextView && view.onCheckIsTextEditor() && TTAppAction.TAP.toString().equals(action.getAction())) {
			textBeforeTyping = ((TextView) view).getText().toString();
			TouchTestDriver.getInstance().setKeyboardOwner(view);
			TouchTestDriver.getInstance().setPendingType(true);
		}
	}

	/**
	 * The recorded actions so far, in order.
	 */
	public static List<TTRecordedAction> getRecordedActions() {
		synchronized (recordedActions) {
			return new ArrayList<TTRecordedAction>(recordedActions);
		}
	}

	public static TTRecordedAction getLastRecordedAction() {
		synchronized (recordedActions) {
			return recordedActions.isEmpty() ? null : recordedActions.get(recordedActions.size() - 1);
		}
	}

	public static void setDidRecordAnAction(boolean didRecordAnAction) {
		TTRecorder.didRecordAnAction = didRecordAnAction;
	}

	/**
	 * The Locator of the view with every strategy, in the order of LocatorSettings: the first
	 * strategy the view has a value for is the selected one. XPaths are taken below decorView.
	 */
	public static Locator getAllLocator(View decorView, View view, boolean smartLocator, String action, boolean forceRefresh) {
		Locator locator = new Locator();
		for (LocatorStrategy strategy : new LocatorSettings().getPreferredStrategies()) {
			String value = locatorValue(strategy, decorView, view);
			if (value != null && !value.isEmpty()) {
				locator.addLocator(view, value, strategy);
			}
		}
		return locator;
	}

	/**
	 * The view's value for one strategy, or null; the XPaths follow the element's XML hierarchy
	 * (nodes named by simple class name, the id as an attribute).
	 */
	private static String locatorValue(LocatorStrategy strategy, View decorView, View view) {
		String id = TouchTestDriver.getInstance().getTouchTestId(view);
		String name = nodeName(view);
		switch (strategy) {
		case ID:
			return id;
		case PLACEHOLDER:
			return TTNativeElement.hintOf(view);
		case TEXT:
			return TTNativeElement.textOf(view);
		case XPATH_ID:
			return id == null ? null : "//" + name + "[@id='" + id + "']";
		case CLASSNAME:
			return view.getClass().getName();
		case XPATH_CLASSNAME:
			int n = position(decorView, view, name, new int[1]);
			return n == 0 ? null : "xpath=(//" + name + ")[" + n + "]";
		case ACCESSIBILITY_LABEL:
			return text(view.getContentDescription());
		case TAG:
			return view.getTag() == null ? null : view.getTag().toString();
		case XPATH_FULL:
			return path(decorView, view);
		default:
			// no value for a native view
			return null;
		}
	}

	private static String text(CharSequence text) {
		return text == null ? null : text.toString();
	}

	/**
	 * The node name of the view in the element's XML hierarchy.
	 */
	private static String nodeName(View view) {
		return TTNativeElement.nodeName(view.getClass());
	}

	/**
	 * The view's 1-based place among the views named so, from root down in document order; 0 when
	 * it is not below root.
	 */
	private static int position(View root, View view, String name, int[] count) {
		if (root == null) {
			// a child removed while the tree is read off the UI thread
			return 0;
		}
		if (nodeName(root).equals(name)) {
			count[0]++;
		}
		if (root == view) {
			return count[0];
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				int found = position(((ViewGroup) root).getChildAt(i), view, name, count);
				if (found > 0) {
					return found;
				}
			}
		}
		return 0;
	}

	/**
	 * "//Root/Child[n]/..." from root to the view, n counting the siblings named alike.
	 */
	private static String path(View root, View view) {
		String name = nodeName(view);
		if (view == root || !(view.getParent() instanceof ViewGroup)) {
			return "//" + name;
		}
		ViewGroup parent = (ViewGroup) view.getParent();
		int n = 0;
		for (int i = 0; i <= parent.indexOfChild(view); i++) {
			View sibling = parent.getChildAt(i);
			if (sibling != null && nodeName(sibling).equals(name)) {
				n++;
			}
		}
		return path(root, parent) + "/" + name + "[" + n + "]";
	}

	/**
	 * A tap held as long as a long press is a long press, two taps a double tap.
	 */
	public static void recordTapWithOptions(View view, Locator locator, PointF offset, String precision, float duration, int tapCount) {
		Map<String, String> options = new HashMap<String, String>();
		options.put("tapOffset", offset.x + "," + offset.y);
		options.put("tapCount", String.valueOf(tapCount));
		options.put("duration", String.valueOf(duration));
		options.put("touchCount", "1");
		TTAppAction action = TTAppAction.TAP;
		if (tapCount == 2) {
			action = TTAppAction.DOUBLE_TAP;
		} else if (tapCount == 1 && duration * 1000 >= ViewConfiguration.getLongPressTimeout()) {
			action = TTAppAction.LONG_PRESS;
		}
		addRecordedAction(view, new TTRecordedActionBuilder().setAction(action.toString()).setLocator(locator.toJson())
				.setOptions(options).setPrecision(precision).build());
	}

	/**
	 * A drag that was still moving when the finger lifted (faster than a fling) is a swipe.
	 */
	public static void recordPanWithOptions(View view, Locator locator, float xOffset, float yOffset, String precision) {
		TTRecordedActionBuilder builder = new TTRecordedActionBuilder().setLocator(locator.toJson())
				.setOffset(xOffset + "," + yOffset).setPrecision(precision);
		String direction = swipeDirection(view, precision);
		if (direction == null) {
			builder.setAction(TTAppAction.PAN.toString());
		} else {
			builder.setAction(TTAppAction.SWIPE.toString()).setDirection(direction);
		}
		addRecordedAction(view, builder.build());
	}

	/**
	 * Left, right, up or down for a swipe, or null for a pan. Precision: [version, step...], a
	 * step being [pointer..., seconds to the next step], the first pointer of the first step the
	 * start point, the others moves [dx, dy, state].
	 */
	private static String swipeDirection(View view, String precision) {
		try {
			JSONArray steps = new JSONArray(precision);
			float dx = 0;
			float dy = 0;
			for (int i = 2; i < steps.length(); i++) {
				dx += steps.getJSONArray(i).getJSONArray(0).getDouble(0);
				dy += steps.getJSONArray(i).getJSONArray(0).getDouble(1);
			}
			// the speed over the last tenth of a second before the finger lifted
			double distance = 0;
			double seconds = 0;
			for (int i = steps.length() - 1; i > 1 && seconds < 0.1; i--) {
				JSONArray move = steps.getJSONArray(i).getJSONArray(0);
				JSONArray before = steps.getJSONArray(i - 1);
				distance += Math.hypot(move.getDouble(0), move.getDouble(1));
				seconds += before.getDouble(before.length() - 1);
			}
			if (seconds == 0 || distance / seconds <= ViewConfiguration.get(view.getContext()).getScaledMinimumFlingVelocity()) {
				return null;
			}
			if (Math.abs(dx) > Math.abs(dy)) {
				return dx > 0 ? "right" : "left";
			}
			return dy > 0 ? "down" : "up";
		} catch (JSONException e) {
			TTLog.log("Unreadable precision " + precision, e);
			return null;
		}
	}

	/**
	 * A double tap followed by a drag.
	 */
	public static void recordTapPanWithOptions(View view, Locator locator, float xOffset, float yOffset, String precision) {
		addRecordedAction(view, new TTRecordedActionBuilder().setAction(TTAppAction.TAPPAN.toString()).setLocator(locator.toJson())
				.setOffset(xOffset + "," + yOffset).setPrecision(precision).build());
	}

	/**
	 * The multi-touch as a pinch (scale of the fingers' distance) or rotate (radians, positive
	 * counter-clockwise on screen) when exactly two fingers spread, closed or turned; else as it is.
	 */
	private static TTRecordedAction twoFingerAction(TTRecordedAction action) {
		String precision = (String) action.getMap().get("precision");
		PointF start = null;
		PointF end = null;
		try {
			JSONArray steps = new JSONArray(precision);
			List<PointF> fingers = new ArrayList<PointF>();
			for (int i = 1; i < steps.length() && end == null; i++) {
				JSONArray step = steps.getJSONArray(i);
				boolean lifted = false;
				for (int p = 0; p < step.length() - 1; p++) {
					JSONArray pointer = step.getJSONArray(p);
					float x = (float) pointer.getDouble(0);
					float y = (float) pointer.getDouble(1);
					int state = pointer.getInt(2);
					if (i == 1) {
						fingers.add(new PointF(x, y));
					} else if (state == TTMotionEventGestureRecorder.MultiTouchEvent.TOUCH_DOWN) {
						// a finger going down is placed from the first one
						fingers.add(new PointF(fingers.get(0).x + x, fingers.get(0).y + y));
					} else if (state == TTMotionEventGestureRecorder.MultiTouchEvent.TOUCH_MOVE) {
						fingers.get(p).offset(x, y);
					} else if (state == TTMotionEventGestureRecorder.MultiTouchEvent.TOUCH_UP) {
						lifted = true;
					}
				}
				if (fingers.size() > 2) {
					return action;
				}
				if (lifted && fingers.size() == 2) {
					end = new PointF(fingers.get(1).x - fingers.get(0).x, fingers.get(1).y - fingers.get(0).y);
				}
				if (fingers.size() == 2 && start == null) {
					start = new PointF(fingers.get(1).x - fingers.get(0).x, fingers.get(1).y - fingers.get(0).y);
				}
			}
		} catch (JSONException e) {
			TTLog.log("Unreadable precision " + precision, e);
		}
		if (start == null || end == null) {
			return action;
		}
		double angle = TTUtils.getAngleRadian(start, end);
		float scale = end.length() / start.length();
		TTRecordedActionBuilder builder = new TTRecordedActionBuilder().setLocator((String) action.getMap().get("locator"))
				.setOffset((String) action.getMap().get("offset")).setPrecision(precision);
		if (angle >= ROTATE_ANGLE) {
			// y grows downwards: a negative cross product turns counter-clockwise on screen
			boolean counterClockwise = start.x * end.y - start.y * end.x < 0;
			return builder.setAction(TTAppAction.ROTATE.toString()).setAngle((float) (counterClockwise ? angle : -angle)).build();
		}
		if (Math.abs(scale - 1) >= PINCH_CHANGE) {
			return builder.setAction(TTAppAction.PINCH.toString()).setScale(scale).build();
		}
		return action;
	}

	public static void recordSelectWebView(Locator locator) {
		addAction(new TTRecordedActionBuilder().setAction(TTAppAction.SELECT_WEB_VIEW.toString()).setLocator(locator.toJson()).build());
	}

	/**
	 * Records the text typed so far as a type action.
	 */
	public static void recordPendingType() {
		TouchTestDriver driver = TouchTestDriver.getInstance();
		View owner = driver.getKeyboardOwner();
		driver.setPendingType(false);
		if (!(owner instanceof TextView)) {
			return;
		}
		String text = ((TextView) owner).getText().toString();
		if (!text.equals(textBeforeTyping)) {
			Locator locator = getAllLocator(owner.getRootView(), owner, true, TTAppAction.TYPE.toString(), false);
			addRecordedAction(owner, new TTRecordedActionBuilder().setAction(TTAppAction.TYPE.toString())
					.setLocator(locator.toJson()).setValue(text).build());
		}
	}

	/**
	 * A key of an app's own KeyboardView, as a key press on that view.
	 */
	public static void recordCustomKeyboardViewKey(KeyboardView keyboardView, String key) {
		Locator locator = getAllLocator(keyboardView.getRootView(), keyboardView, true, TTAppAction.KEY_PRESS.toString(), false);
		addRecordedAction(keyboardView, new TTRecordedActionBuilder().setAction(TTAppAction.KEY_PRESS.toString())
				.setLocator(locator.toJson()).setValue(key).build());
	}

	/**
	 * Adds the recorder's listeners to the list view of a ListActivity: a click on an item is
	 * recorded as a tap on that item, by its text when it shows one (the items share their ids),
	 * instead of a gesture on the list.
	 */
	public void injectListeners(final ListView listView) {
		final AdapterView.OnItemClickListener listener = listView.getOnItemClickListener();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
				if (isRecording()) {
					TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();
					Locator locator = getAllLocator(listView.getRootView(), item, true, TTAppAction.TAP.toString(), false);
					if (locator.hasLocator(LocatorStrategy.TEXT)) {
						locator.setStrategy(LocatorStrategy.TEXT);
					}
					recordTapWithOptions(item, locator, new PointF(item.getWidth() / 2f, item.getHeight() / 2f), null, 0, 1);
				}
				if (listener != null) {
					listener.onItemClick(parent, item, position, id);
				}
			}
		});
	}
}
