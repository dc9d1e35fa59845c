package com.dalnonex.android.touchtest.automation.elements;

import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.Rect;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.os.SystemClock;
import android.util.Xml;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsSeekBar;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomation;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.automation.TTToucher;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.LocatorParser;
import com.dalnonex.android.touchtest.locator.LocatorQuery;
import com.dalnonex.android.touchtest.locator.LocatorStrategy;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;
import com.dalnonex.android.utils.TTUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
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
		if (view instanceof EditText) {
			return new TTNativeEditTextElement((EditText) view, isMainActivityView);
		} else if (view instanceof TextView) {
			return new TTNativeTextViewElement((TextView) view, isMainActivityView);
		} else if (view instanceof ScrollView) {
			return new TTNativeScrollViewElement((ScrollView) view, isMainActivityView);
		} else if (view instanceof AbsListView) {
			return new TTNativeListViewElement((AbsListView) view, isMainActivityView);
		} else if (view instanceof WebView) {
			return new TTNativeWebViewElement((WebView) view, isMainActivityView);
		} else if (view instanceof KeyboardView) {
			return new TTNativeKeyboardViewElement((KeyboardView) view, isMainActivityView);
		}
		return new TTNativeElement(view, isMainActivityView);
	}

	/**
	 * The element over a popup window's content (as TTCurrentActivity.getPopup() gives it).
	 */
	public static TTNativeElement elementWithView(PopupWindow popupWindow, boolean isMainActivityView) {
		// The content's root is the popup's own window view, so the content itself is searched too.
		return elementWithView(popupWindow.getContentView().getRootView(), isMainActivityView);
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
		return isMainActivityView;
	}

	protected void runOnMainThread(Runnable runnable) throws Exception {
		TouchTestHelper.runOnUiThread(runnable);
	}

	/**
	 * The screen scale factor used to turn page offsets into screen pixels.
	 */
	protected float getScaleFactor() {
		if (view instanceof WebView) {
			return ((WebView) view).getScale();
		}
		return view.getResources().getDisplayMetrics().density;
	}

	/**
	 * First element below this one that the locator matches, or null.
	 */
	public TTNativeElement findElement(LocatorParser parser) throws TouchTestDriverException {
		List<TTNativeElement> elements = findAllElements(parser);
		return elements.isEmpty() ? null : elements.get(0);
	}

	/**
	 * Every element below this one that the locator matches.
	 */
	public List<TTNativeElement> findAllElements(LocatorParser parser) throws TouchTestDriverException {
		final List<LocatorQuery> queries = parser.getQueries();
		final List<View> found = new ArrayList<View>();
		final String[] xml = new String[1];
		TouchTestHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (queries.isEmpty()) {
					return;
				}
				if (queries.get(0).getStrategy() == LocatorStrategy.XPATH) {
					// "xpath=<id>" names a view by the id the internal hierarchy gave it; any other
					// XPath is run over that hierarchy below.
					View byId = TouchTestDriver.getInstance().getViewForXPathId(queries.get(0).getValue());
					if (byId != null) {
						found.add(byId);
					} else {
						xml[0] = xml(null, true);
					}
					return;
				}
				// Each query (a "ttxp=" path has one per segment) searches below the previous matches.
				List<View> parents = Collections.singletonList(view);
				for (LocatorQuery query : queries) {
					Set<View> matches = new LinkedHashSet<View>();
					for (View parent : parents) {
						collectMatches(parent, query, matches);
					}
					parents = new ArrayList<View>(matches);
					if (query.hasNumericIndex()) {
						int index = query.getIndex();
						parents = index >= 0 && index < parents.size() ? parents.subList(index, index + 1) : new ArrayList<View>();
					}
				}
				found.addAll(parents);
			}
		});
		if (xml[0] != null) {
			try {
				NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(queries.get(0).getValue(),
						new InputSource(new StringReader(xml[0])), XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); i++) {
					Node id = nodes.item(i).getAttributes().getNamedItem(Locator.INTERNAL_XPATH_ID);
					found.add(TouchTestDriver.getInstance().getViewForXPathId(id.getNodeValue()));
				}
			} catch (Exception e) {
				throw new TouchTestDriverException("TouchTestDriverException.InvalidLocator", e, parser.getSource());
			} finally {
				TouchTestDriver.getInstance().resetXPathIds();
			}
		}
		List<TTNativeElement> elements = new ArrayList<TTNativeElement>();
		for (View match : found) {
			elements.add(elementWithView(match, isMainActivityView));
		}
		return elements;
	}

	public int findElementCount(String locator) throws TouchTestDriverException {
		return findAllElements(LocatorParser.parse(locator)).size();
	}

	/**
	 * Adds, in document order, the views below parent that the query (and its "[..]" sub-query,
	 * on the view or below it) matches.
	 */
	private static void collectMatches(View parent, LocatorQuery query, Collection<View> matches) {
		if (parent instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) parent;
			for (int i = 0; i < group.getChildCount(); i++) {
				View child = group.getChildAt(i);
				if (matches(child, i, query) && (!query.hasSubQuery() || hasMatch(child, i, query.getSubQuery()))) {
					matches.add(child);
				}
				collectMatches(child, query, matches);
			}
		}
	}

	private static boolean hasMatch(View view, int index, LocatorQuery query) {
		List<View> below = new ArrayList<View>();
		collectMatches(view, query, below);
		return matches(view, index, query) || !below.isEmpty();
	}

	/**
	 * Whether the view (the index-th child of its parent) matches one locator query.
	 */
	private static boolean matches(View view, int index, LocatorQuery query) {
		String value = query.getValue();
		switch (query.getStrategy()) {
		case ID:
			return value.equals(idName(view));
		case TEXT:
			return value.equals(textOf(view));
		case PLACEHOLDER:
			return value.equals(hintOf(view));
		case CLASSNAME:
			return value.equals(view.getClass().getName()) || value.equals(view.getClass().getSimpleName());
		case KINDOF:
			for (Class<?> c = view.getClass(); c != null; c = c.getSuperclass()) {
				if (value.equals(c.getName()) || value.equals(c.getSimpleName())) {
					return true;
				}
			}
			return false;
		case TAG:
			return view.getTag() != null && value.equals(view.getTag().toString());
		case INDEX:
			return value.equals(Integer.toString(index));
		case DEFAULT:
			return value.equals(idName(view)) || value.equals(textOf(view)) || value.equals(hintOf(view));
		default:
			return false;
		}
	}

	/**
	 * The view and everything below it, in document order.
	 */
	private static void collect(View view, List<View> views) {
		views.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), views);
			}
		}
	}

	/**
	 * The resource entry name of the view's id, or null.
	 */
	private static String idName(View view) {
		return TouchTestDriver.getInstance().getTouchTestId(view);
	}

	/**
	 * A TextView's text, else the view's content description.
	 */
	public static String textOf(View view) {
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		return text == null ? null : text.toString();
	}

	public static String hintOf(View view) {
		CharSequence hint = view instanceof TextView ? ((TextView) view).getHint() : null;
		return hint == null ? null : hint.toString();
	}

	/**
	 * Checked state, progress, picker value or text, by the kind of view; null for other views.
	 */
	private static String valueOf(View view) {
		if (view instanceof CompoundButton) {
			return Boolean.toString(((CompoundButton) view).isChecked());
		} else if (view instanceof ProgressBar) {
			return Integer.toString(((ProgressBar) view).getProgress());
		} else if (view instanceof NumberPicker) {
			return Integer.toString(((NumberPicker) view).getValue());
		}
		return view instanceof TextView ? textOf(view) : null;
	}

	private static String rect(int x, int y, int width, int height) {
		return "{" + x + "," + y + "," + width + "," + height + "}";
	}

	/**
	 * The view's rectangle on screen, as "{x,y,width,height}" (the form "frame=" locators take).
	 */
	private static String screenRect(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return rect(location[0], location[1], view.getWidth(), view.getHeight());
	}

	private static boolean displayed(View view) {
		return view.isShown() && view.getGlobalVisibleRect(new Rect());
	}

	private static float alphaOf(View view) {
		try {
			return TTUtils.getAlpha(view);
		} catch (Exception e) {
			return view.getAlpha();
		}
	}

	/**
	 * The properties that the hierarchies show, by attribute name; null values are left out.
	 */
	private static Map<String, String> properties(View view, int index) {
		Map<String, String> properties = new LinkedHashMap<String, String>();
		properties.put("class", view.getClass().getName());
		properties.put("id", idName(view));
		properties.put("text", textOf(view));
		properties.put("hint", hintOf(view));
		properties.put("value", valueOf(view));
		properties.put("tag", view.getTag() == null ? null : view.getTag().toString());
		properties.put("index", Integer.toString(index));
		properties.put("rect", screenRect(view));
		properties.put("alpha", Float.toString(alphaOf(view)));
		properties.put("enabled", Boolean.toString(view.isEnabled()));
		properties.put("visible", Boolean.toString(displayed(view)));
		properties.values().removeAll(Collections.singleton(null));
		return properties;
	}

	private static int indexInParent(View view) {
		return view.getParent() instanceof ViewGroup ? ((ViewGroup) view.getParent()).indexOfChild(view) : 0;
	}

	/**
	 * One line for a view: its class and properties.
	 */
	private static String describe(View view, int index) {
		StringBuilder line = new StringBuilder();
		for (Map.Entry<String, String> property : properties(view, index).entrySet()) {
			line.append(line.length() == 0 ? "" : " ").append(property.getKey()).append("=\"").append(property.getValue()).append('"');
		}
		return line.toString();
	}

	private static void describeTree(View view, int index, String indent, StringBuilder out) {
		out.append(indent).append(describe(view, index)).append('\n');
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describeTree(((ViewGroup) view).getChildAt(i), i, indent + "  ", out);
			}
		}
	}

	/**
	 * The element name of a view's node: its simple class name (an anonymous class takes its
	 * superclass's).
	 */
	public static String nodeName(Class<?> viewClass) {
		while (viewClass.getSimpleName().isEmpty()) {
			viewClass = viewClass.getSuperclass();
		}
		return viewClass.getSimpleName();
	}

	/**
	 * Writes the view's node and those below it; with internal ids, each node carries the XPath id
	 * that the driver gives its view.
	 */
	private static void writeNode(XmlSerializer serializer, View view, int index, List<String> excludedProperties, boolean internalIds) throws IOException {
		String name = nodeName(view.getClass());
		serializer.startTag("", name);
		if (internalIds) {
			serializer.attribute("", Locator.INTERNAL_XPATH_ID, TouchTestDriver.getInstance().getXPathId(view));
		}
		for (Map.Entry<String, String> property : properties(view, index).entrySet()) {
			if (excludedProperties == null || !excludedProperties.contains(property.getKey())) {
				serializer.attribute("", property.getKey(), property.getValue());
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				writeNode(serializer, ((ViewGroup) view).getChildAt(i), i, excludedProperties, internalIds);
			}
		}
		serializer.endTag("", name);
	}

	/**
	 * This element's XML hierarchy as a document (to be called on the main thread).
	 */
	private String xml(List<String> excludedProperties, boolean internalIds) {
		try {
			StringWriter writer = new StringWriter();
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			writeNode(serializer, view, indexInParent(view), excludedProperties, internalIds);
			serializer.endDocument();
			return writer.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String getText() {
		return textOf(view);
	}

	public String getHint() {
		return hintOf(view);
	}

	public String getValue() {
		return valueOf(view);
	}

	public String getInnerText() {
		final List<View> views = new ArrayList<View>();
		TouchTestHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				collect(view, views);
			}
		});
		StringBuilder text = new StringBuilder();
		for (View each : views) {
			if (each instanceof TextView && ((TextView) each).length() > 0) {
				text.append(text.length() == 0 ? "" : " ").append(((TextView) each).getText());
			}
		}
		return text.toString();
	}

	public int getID() {
		return view.getId();
	}

	public String getTag() {
		return view.getTag() == null ? null : view.getTag().toString();
	}

	public String getRect() {
		return screenRect(view);
	}

	public String getFrame() {
		return rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
	}

	public String getBounds() {
		Rect bounds = TTUtils.getBounds(view);
		return rect(bounds.left, bounds.top, bounds.width(), bounds.height());
	}

	public String getCenter() {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		return "{" + (location[0] + view.getWidth() / 2) + "," + (location[1] + view.getHeight() / 2) + "}";
	}

	public String getHitPoint() {
		// the middle of the part of the view that is visible in its window
		Rect visible = new Rect();
		if (!view.getGlobalVisibleRect(visible)) {
			visible = TTUtils.getBounds(view);
		}
		return "{" + visible.centerX() + "," + visible.centerY() + "}";
	}

	public float getAlpha() {
		return alphaOf(view);
	}

	public String getColor() {
		return view instanceof TextView ? Integer.toString(((TextView) view).getCurrentTextColor()) : null;
	}

	public String getBackgroundColor() {
		try {
			return TTUtils.getBackgroundColor(view);
		} catch (Exception e) {
			TTLog.log("Unable to read the background color of " + view, e);
			return null;
		}
	}

	public boolean isEnabled() {
		return view.isEnabled();
	}

	/**
	 * The checked state of a checkable view (switch, check box, toggle); false for other views.
	 */
	public boolean isChecked() {
		return view instanceof Checkable && ((Checkable) view).isChecked();
	}

	public boolean isDisplayed() {
		return displayed(view);
	}

	public boolean isOpaque() {
		return view.isOpaque();
	}

	public boolean isUserInteractionEnabled() {
		return view.isEnabled() && (view.isClickable() || view.isLongClickable() || view.isFocusable());
	}

	public boolean isExclusiveTouch() {
		// a parent that does not split touches gives them all to one child
		return view.getParent() instanceof ViewGroup && !((ViewGroup) view.getParent()).isMotionEventSplittingEnabled();
	}

	public boolean isMultipleTouchEnabled() {
		return view.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH);
	}

	/**
	 * True when the element can be acted on (visible on screen when mustBeVisible).
	 */
	public boolean isAccessible(String locator, boolean mustBeVisible) {
		return !mustBeVisible || view.getGlobalVisibleRect(new Rect());
	}

	public String logElement() throws Exception {
		String line = describe(view, indexInParent(view));
		TTLog.log("Element: " + line);
		return line;
	}

	public String getViewHierarchy() throws Exception {
		final StringBuilder hierarchy = new StringBuilder();
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				describeTree(view, indexInParent(view), "", hierarchy);
			}
		});
		return hierarchy.toString();
	}

	public String getXmlHierarchy(List<String> excludedProperties) throws Exception {
		final String[] xml = new String[1];
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				xml[0] = xml(excludedProperties, false);
			}
		});
		return xml[0];
	}

	/**
	 * The XML hierarchy whose nodes carry the "__internal_xpath_id__" attribute that "xpath=<id>"
	 * locators find.
	 */
	public String getInternalXmlHierarchy() throws Exception {
		final String[] xml = new String[1];
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				xml[0] = xml(null, true);
			}
		});
		return xml[0];
	}

	public void writeXmlHierarchy(XmlSerializer serializer, List<String> excludedProperties) throws Exception {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					writeNode(serializer, view, indexInParent(view), excludedProperties, false);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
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
		View target = TTToucher.targetOf(getView());
		float wide = Math.min(target.getWidth(), target.getHeight()) * 0.4f;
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
		View target = TTToucher.targetOf(getView());
		float radius = Math.min(target.getWidth(), target.getHeight()) * 0.3f;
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
		// the whole search takes at most the wait timeout
		long startTime = System.currentTimeMillis();
		if (direction == null || direction.isEmpty() || "scrollFromTop".equals(direction)) {
			while (canScroll("scrollUp") && System.currentTimeMillis() - startTime < TTAbstractAutomationTaskHandler.getWaitTimeout()) {
				dragContent(direction("scrollUp", 2 / 3f));
			}
			direction = "scrollDown";
		}
		while (!isShown(targetLocator)) {
			if (!canScroll(direction) || System.currentTimeMillis() - startTime > TTAbstractAutomationTaskHandler.getWaitTimeout()) {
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
		if (isChecked() != on) {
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
	private static final long HOLD = 250;
	private static final long PICKER_TURN = 400;

	private PointF centre() {
		View target = TTToucher.targetOf(getView());
		return new PointF(target.getWidth() / 2f, target.getHeight() / 2f);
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
		View target = TTToucher.targetOf(getView());
		float x = target.getWidth() * fraction;
		float y = target.getHeight() * fraction;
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
		final View target = TTToucher.targetOf(getView());
		final boolean[] can = new boolean[1];
		TouchTestHelper.runOnUiThread(() -> can[0] = by.x != 0 ? target.canScrollHorizontally((int) Math.signum(by.x))
				: target.canScrollVertically((int) Math.signum(by.y)));
		return can[0];
	}

	/**
	 * Moves the content by the offset with a drag the other way from the centre: a first move
	 * just past the touch slop, where views start to scroll, then the offset in steps, held still
	 * at its end so that it does not fling.
	 */
	private void dragContent(PointF by) {
		float length = (float) Math.hypot(by.x, by.y);
		float slop = ViewConfiguration.get(getView().getContext()).getScaledTouchSlop() + 1;
		LinkedList<TTToucher.TTMotionEventPlayer> steps = new LinkedList<TTToucher.TTMotionEventPlayer>();
		steps.add(new TTToucher.TTMotionEventPlayer(new float[][] { { 0, 0, TTToucher.TOUCH_DOWN } }, DURATION / STEPS));
		steps.add(new TTToucher.TTMotionEventPlayer(new float[][] { { -by.x / length * slop, -by.y / length * slop, TTToucher.TOUCH_MOVE } }, DURATION / STEPS));
		for (int i = 1; i <= STEPS; i++) {
			steps.add(new TTToucher.TTMotionEventPlayer(new float[][] { { -by.x / STEPS, -by.y / STEPS, TTToucher.TOUCH_MOVE } }, i < STEPS ? DURATION / STEPS : HOLD));
		}
		steps.add(TTToucher.stillAfterHold(1));
		TTToucher.pan(1f, getView(), centre(), steps);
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
		((WebView) view).goBack();
	}

	public void webForward() {
		((WebView) view).goForward();
	}

	/**
	 * Reloads the web view's page (called on the UI thread).
	 */
	public void refresh() {
		((WebView) view).reload();
	}
}
