package com.dalnonex.android.touchtest.automation.elements;

import android.graphics.PointF;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsSeekBar;
import android.widget.Checkable;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.automation.TTToucher;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.LocatorParser;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlSerializer;

/**
 * The automation element model over one View: the locator search below it, the properties that
 * outputs and validations read, its view and XML hierarchies, and the gestures played on it.
 */
public class TTNativeElement {

	private final View view;
	private final boolean isMainActivityView;

	protected TTNativeElement(View view, boolean isMainActivityView) {
		this.view = view;
		this.isMainActivityView = isMainActivityView;
	}

	/**
	 * The element for a view, of the subclass that fits its class (EditText, TextView, ScrollView,
	 * AbsListView, WebView, KeyboardView, ...).
	 */
	public static TTNativeElement elementWithView(View view, boolean isMainActivityView) {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	/**
	 * The element over a popup window's content (as TTCurrentActivity.getPopup() gives it).
	 */
	public static TTNativeElement elementWithView(PopupWindow popupWindow, boolean isMainActivityView) {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	/**
	 * The root over the current activity's windows (TTActivityManager.rootElement()).
	 */
	public static TTNativeElement rootElement() {
		return TTActivityManager.getInstance().rootElement();
	}

	/**
	 * Parses recorded precision data ("[version,[...]]") into the motion events to play, scaled by
	 * the given factor.
	 */
	public static LinkedList<TTToucher.TTMotionEventPlayer> parsePrecisionData(String precision, float scale) {
		LinkedList<TTToucher.TTMotionEventPlayer> steps = new LinkedList<TTToucher.TTMotionEventPlayer>();
		try {
			// Recorded data is "[version,step,...]", a step holding [x,y,state] per finger, then the
			// seconds to the next step; older data is "[step,...]" with [[dx,dy],[..],seconds]
			// steps that move one finger.
			JSONArray data = new JSONArray(precision);
			boolean versioned = !(data.get(0) instanceof JSONArray);
			for (int i = versioned ? 1 : 0; i < data.length(); i++) {
				JSONArray step = data.getJSONArray(i);
				List<float[]> touches = new ArrayList<float[]>();
				long delay = 0;
				for (int j = 0; j < step.length(); j++) {
					JSONArray touch = step.optJSONArray(j);
					if (touch == null) {
						delay = Math.round(step.getDouble(j) * 1000);
					} else if (versioned || touches.isEmpty()) {
						touches.add(new float[] { (float) touch.getDouble(0) * scale, (float) touch.getDouble(1) * scale,
								touch.length() > 2 ? touch.getInt(2) : TTToucher.TOUCH_MOVE });
					}
				}
				steps.add(new TTToucher.TTMotionEventPlayer(touches.toArray(new float[0][]), delay));
			}
		} catch (JSONException e) {
			throw new TouchTestDriverException("Invalid precision data: " + precision, e);
		}
		return steps;
	}

	public View getView() {
		return view;
	}

	/**
	 * True when the element belongs to the main activity window.
	 */
	public boolean isMainWindowChild() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	protected void runOnMainThread(Runnable runnable) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	/**
	 * The screen scale factor used to turn page offsets into screen pixels.
	 */
	protected float getScaleFactor() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	/**
	 * First element below this one that the locator matches, or null.
	 */
	public TTNativeElement findElement(LocatorParser parser) throws TouchTestDriverException {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	/**
	 * Every element below this one that the locator matches.
	 */
	public List<TTNativeElement> findAllElements(LocatorParser parser) throws TouchTestDriverException {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public int findElementCount(String locator) throws TouchTestDriverException {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public String getText() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public String getHint() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public String getValue() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public String getInnerText() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public int getID() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public String getTag() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public String getRect() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public String getFrame() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public String getBounds() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public String getCenter() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public String getHitPoint() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public float getAlpha() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public String getColor() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public String getBackgroundColor() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public boolean isEnabled() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public boolean isDisplayed() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public boolean isOpaque() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public boolean isUserInteractionEnabled() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public boolean isExclusiveTouch() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public boolean isMultipleTouchEnabled() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	/**
	 * True when the element can be acted on (visible on screen when mustBeVisible).
	 */
	public boolean isAccessible(String locator, boolean mustBeVisible) {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public String logElement() throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public String getViewHierarchy() throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public String getXmlHierarchy(List<String> excludedProperties) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	/**
	 * The XML hierarchy whose nodes carry the "__internal_xpath_id__" attribute that "xpath=<id>"
	 * locators find.
	 */
	public String getInternalXmlHierarchy() throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void writeXmlHierarchy(XmlSerializer serializer, List<String> excludedProperties) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	/**
	 * Tap with options: tapCount, duration (seconds), tapOffset ("x,y" from the element's top
	 * left; its centre without), touchCount.
	 */
	public void tapWithOptions(Map<String, String> options) throws Exception {
		tapWithOptions(options, true);
	}

	/**
	 * With updateActionStatus, the action counts as not complete until the tap is done.
	 */
	public void tapWithOptions(Map<String, String> options, boolean updateActionStatus) throws Exception {
		String tapCount = options.get("tapCount");
		String touchCount = options.get("touchCount");
		String duration = options.get("duration");
		String offset = options.get("tapOffset");
		if (updateActionStatus) {
			TTAppActionStatus.setAppActionCompletionStatus(false);
		}
		TTToucher.tap(touchCount == null ? 1 : Integer.parseInt(touchCount), getView(), offset == null ? centre() : point(offset),
				duration == null ? TTToucher.DEFAULT_TAP_DURATION : (long) (1000 * Float.parseFloat(duration)),
				tapCount == null ? 1 : Integer.parseInt(tapCount));
		if (updateActionStatus) {
			// complete once the main thread has run what the tap posted there (a click)
			TouchTestHelper.runOnUiThread(() -> TTAppActionStatus.setAppActionCompletionStatus(true));
		}
	}

	/**
	 * Plays recorded precision data on the element, from its recorded first point.
	 */
	public void multitouch(String precision) throws Exception {
		TTToucher.pan(1f, getView(), null, parsePrecisionData(precision, 1f));
	}

	/**
	 * Drags one finger from the element's centre by the "x,y" offset.
	 */
	public void pan(String offset) throws Exception {
		PointF from = centre();
		PointF by = point(offset);
		TTToucher.drag(getView(), new PointF[] { from }, new PointF[] { new PointF(from.x + by.x, from.y + by.y) }, 0, STEPS, DURATION, HOLD);
	}

	/**
	 * Plays the precision data as a pan that starts at the "x,y" offset in the element.
	 */
	public void pan(String offset, String precision) throws Exception {
		TTToucher.pan(1f, getView(), offset == null || offset.isEmpty() ? centre() : point(offset), parsePrecisionData(precision, 1f));
	}

	/**
	 * A quick stroke across two thirds of the element towards the direction (left, right, up or
	 * down), lifted while still moving so that the element flings.
	 */
	public void swipe(String direction) throws Exception {
		PointF by = direction(direction, 1 / 3f);
		PointF c = centre();
		TTToucher.drag(getView(), new PointF[] { new PointF(c.x - by.x, c.y - by.y) }, new PointF[] { new PointF(c.x + by.x, c.y + by.y) },
				0, 5, 100, 0);
	}

	public void swipe(String direction, String precision) throws Exception {
		multitouch(precision);
	}

	/**
	 * Two fingers on either side of the element's centre spread (scale above 1) or close until
	 * their distance has changed by the scale; the wider span is 80% of the element's smaller side.
	 */
	public void pinch(String scale) throws Exception {
		float factor = Float.parseFloat(scale);
		View view = TTToucher.targetOf(getView());
		float wide = Math.min(view.getWidth(), view.getHeight()) * 0.4f;
		float from = factor > 1 ? wide / factor : wide;
		float to = factor > 1 ? wide : wide * factor;
		PointF c = centre();
		TTToucher.drag(getView(), new PointF[] { new PointF(c.x - from, c.y), new PointF(c.x + from, c.y) },
				new PointF[] { new PointF(c.x - to, c.y), new PointF(c.x + to, c.y) }, 0, STEPS, DURATION, HOLD);
	}

	public void pinch(String scale, String precision) throws Exception {
		multitouch(precision);
	}

	/**
	 * Two fingers on a circle about the element's centre turn by the angle in radians (as the
	 * recording keeps it), counter-clockwise on screen when it is positive.
	 */
	public void rotate(float angle) throws Exception {
		View view = TTToucher.targetOf(getView());
		float radius = Math.min(view.getWidth(), view.getHeight()) * 0.3f;
		PointF c = centre();
		PointF[] fingers = { new PointF(c.x - radius, c.y), new PointF(c.x + radius, c.y) };
		TTToucher.drag(getView(), fingers, fingers, -angle, STEPS, DURATION, HOLD);
	}

	public void rotate(float angle, String precision) throws Exception {
		multitouch(precision);
	}

	/**
	 * Scrolls the element's content by the offset ("x,y", or "y") with a drag the other way.
	 */
	public void scroll(String offset) throws Exception {
		TTAppActionStatus.setAppActionCompletionStatus(false);
		dragContent(offset.contains(",") ? point(offset) : new PointF(0, Float.parseFloat(offset)));
		TTAppActionStatus.setAppActionCompletionStatus(true);
	}

	/**
	 * Scrolls the element two thirds of its size at a time in the direction (scrollDown,
	 * scrollUp, scrollLeft, scrollRight; scrollFromTop or none: down from the top) until the
	 * element that the locator names is visible; fails when it can scroll no further.
	 */
	public void scrollToVisible(String targetLocator, String direction) throws Exception {
		if (targetLocator.startsWith("{")) {
			targetLocator = Locator.parse(targetLocator).getPrimaryValue();
		}
		if (direction == null || direction.isEmpty() || "scrollFromTop".equals(direction)) {
			while (canScroll("scrollUp")) {
				dragContent(direction("scrollUp", 2 / 3f));
			}
			direction = "scrollDown";
		}
		long t0 = System.currentTimeMillis();
		while (!isShown(targetLocator)) {
			if (!canScroll(direction) || System.currentTimeMillis() - t0 > TTAbstractAutomationTaskHandler.getWaitTimeout()) {
				throw new TouchTestDriverException("'" + targetLocator + "' not found using " + direction);
			}
			dragContent(direction(direction, 2 / 3f));
		}
	}

	/**
	 * Taps the element, then types the text as key presses.
	 */
	public void type(String text) throws Exception {
		tapWithOptions(new HashMap<String, String>());
		TTAutomation.keyPress(text);
	}

	/**
	 * Taps a seek bar where its thumb stands at the value (a progress from its min to its max).
	 */
	public void setSlider(String value) throws Exception {
		if (!(getView() instanceof AbsSeekBar)) {
			throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", "setSlider");
		}
		AbsSeekBar bar = (AbsSeekBar) getView();
		int min = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? bar.getMin() : 0;
		float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		float x = bar.getPaddingLeft() + track * (Float.parseFloat(value) - min) / (bar.getMax() - min);
		TTToucher.tap(1, bar, new PointF(x, bar.getHeight() / 2f), TTToucher.DEFAULT_TAP_DURATION, 1);
	}

	/**
	 * Taps a checkable element (switch, check box, toggle) whose state is not the value ("on",
	 * "true" or "1" for checked).
	 */
	public void setSwitch(String value) throws Exception {
		if (!(getView() instanceof Checkable)) {
			throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", "setSwitch");
		}
		boolean on = value.equalsIgnoreCase("on") || value.equalsIgnoreCase("true") || value.equals("1");
		if (((Checkable) getView()).isChecked() != on) {
			tapWithOptions(new HashMap<String, String>());
		}
	}

	/**
	 * Steps a number picker to the value (a number, or one of its displayed values): a tap below
	 * or above its middle turns it up or down by one.
	 */
	public void setPicker(String value) throws Exception {
		if (!(getView() instanceof NumberPicker)) {
			throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", "setPicker");
		}
		NumberPicker picker = (NumberPicker) getView();
		String[] shown = picker.getDisplayedValues();
		int index = shown == null ? -1 : Arrays.asList(shown).indexOf(value);
		int target = index >= 0 ? picker.getMinValue() + index : Integer.parseInt(value);
		for (int i = picker.getMaxValue() - picker.getMinValue(); picker.getValue() != target && i >= 0; i--) {
			float y = picker.getValue() < target ? picker.getHeight() * 5 / 6f : picker.getHeight() / 6f;
			TTToucher.tap(1, picker, new PointF(picker.getWidth() / 2f, y), TTToucher.DEFAULT_TAP_DURATION, 1);
			// the picker turns over a short scroll
			SystemClock.sleep(PICKER_TURN);
		}
		if (picker.getValue() != target) {
			throw new TouchTestDriverException("'" + value + "' not reached on the picker");
		}
	}

	public void setMapRegion(String center, String span) throws Exception {
		// No element over a map view exists (the app's map module is not a View this agent knows).
		throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", "setMapRegion");
	}

	/** Steps, duration (ms) and final hold (ms) of a drag that should not fling. */
	private static final int STEPS = 10;
	private static final long DURATION = 500;
	private static final long HOLD = 100;
	private static final long PICKER_TURN = 400;

	private PointF centre() {
		View view = TTToucher.targetOf(getView());
		return new PointF(view.getWidth() / 2f, view.getHeight() / 2f);
	}

	private static PointF point(String xy) {
		String[] values = xy.split(",");
		return new PointF(Float.parseFloat(values[0].trim()), Float.parseFloat(values[1].trim()));
	}

	/**
	 * The fraction of the element's size in the direction (left, right, up, down, or scrollLeft
	 * ...), as an x, y offset.
	 */
	private PointF direction(String direction, float fraction) {
		View view = TTToucher.targetOf(getView());
		float x = view.getWidth() * fraction;
		float y = view.getHeight() * fraction;
		String name = direction.toLowerCase(Locale.US);
		if (name.endsWith("left")) {
			return new PointF(-x, 0);
		} else if (name.endsWith("right")) {
			return new PointF(x, 0);
		} else if (name.endsWith("up")) {
			return new PointF(0, -y);
		} else if (name.endsWith("down")) {
			return new PointF(0, y);
		}
		throw new TouchTestDriverException("TouchTestDriverException.CommandNotSupported", direction);
	}

	/**
	 * True when the content can scroll further in the direction.
	 */
	private boolean canScroll(String direction) {
		final PointF by = direction(direction, 1);
		final View view = TTToucher.targetOf(getView());
		final boolean[] can = new boolean[1];
		TouchTestHelper.runOnUiThread(() -> can[0] = by.x != 0 ? view.canScrollHorizontally((int) Math.signum(by.x))
				: view.canScrollVertically((int) Math.signum(by.y)));
		return can[0];
	}

	/**
	 * Moves the content by the offset with a drag the other way from the centre, longer by the
	 * touch slop that views take before they scroll, held still at its end so that it does not
	 * fling.
	 */
	private void dragContent(PointF by) {
		float slop = ViewConfiguration.get(getView().getContext()).getScaledTouchSlop();
		PointF from = centre();
		PointF to = new PointF(from.x - by.x - Math.signum(by.x) * slop, from.y - by.y - Math.signum(by.y) * slop);
		TTToucher.drag(getView(), new PointF[] { from }, new PointF[] { to }, 0, STEPS, DURATION, HOLD);
	}

	private static boolean isShown(String locator) throws Exception {
		try {
			TTAutomationTaskHandler.findElementWithoutWait(locator, true);
			return true;
		} catch (TouchTestDriverException e) {
			if ("TouchTestDriverException.ElementNotFound".equals(e.getMessageID())
					|| "TouchTestDriverException.ElementNotVisible".equals(e.getMessageID())) {
				return false;
			}
			throw e;
		}
	}

	/**
	 * Goes back in the web view's history (called on the UI thread).
	 */
	public void webBack() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void webForward() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	/**
	 * Reloads the web view's page (called on the UI thread).
	 */
	public void refresh() {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}
}
