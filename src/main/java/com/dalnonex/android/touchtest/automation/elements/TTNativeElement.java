package com.dalnonex.android.touchtest.automation.elements;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Rect;
import android.inputmethodservice.KeyboardView;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.TTToucher;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.LocatorParser;
import com.dalnonex.android.touchtest.locator.LocatorQuery;
import com.dalnonex.android.touchtest.locator.LocatorStrategy;
import com.dalnonex.android.utils.TTUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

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
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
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
					// "xpath=<n>" names the n-th view of the internal hierarchy (document order);
					// any other XPath is run over that hierarchy below.
					collect(view, found);
					if (!queries.get(0).getValue().matches("\\d+")) {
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
		List<View> views = found;
		if (!found.isEmpty() && queries.get(0).getStrategy() == LocatorStrategy.XPATH) {
			views = new ArrayList<View>();
			try {
				if (xml[0] == null) {
					views.add(found.get(Integer.parseInt(queries.get(0).getValue())));
				} else {
					NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(queries.get(0).getValue(),
							new InputSource(new StringReader(xml[0])), XPathConstants.NODESET);
					for (int i = 0; i < nodes.getLength(); i++) {
						Node id = nodes.item(i).getAttributes().getNamedItem(Locator.INTERNAL_XPATH_ID);
						views.add(found.get(Integer.parseInt(id.getNodeValue())));
					}
				}
			} catch (IndexOutOfBoundsException e) {
				// an id beyond the hierarchy matches nothing
			} catch (Exception e) {
				throw new TouchTestDriverException("TouchTestDriverException.InvalidLocator", e, parser.getSource());
			}
		}
		List<TTNativeElement> elements = new ArrayList<TTNativeElement>();
		for (View match : views) {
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
	 * The view and everything below it, in document order (the order of the internal XPath ids).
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
		if (view.getId() == View.NO_ID) {
			return null;
		}
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (Resources.NotFoundException e) {
			return null;
		}
	}

	/**
	 * A TextView's text, else the view's content description.
	 */
	private static String textOf(View view) {
		CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
		return text == null ? null : text.toString();
	}

	private static String hintOf(View view) {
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
	private static String nodeName(Class<?> viewClass) {
		while (viewClass.getSimpleName().isEmpty()) {
			viewClass = viewClass.getSuperclass();
		}
		return viewClass.getSimpleName();
	}

	/**
	 * Writes the view's node and those below it; with ids, each node gets its document-order
	 * number as the internal XPath id.
	 */
	private static void writeNode(XmlSerializer serializer, View view, int index, List<String> excludedProperties, int[] ids) throws IOException {
		String name = nodeName(view.getClass());
		serializer.startTag("", name);
		if (ids != null) {
			serializer.attribute("", Locator.INTERNAL_XPATH_ID, Integer.toString(ids[0]++));
		}
		for (Map.Entry<String, String> property : properties(view, index).entrySet()) {
			if (excludedProperties == null || !excludedProperties.contains(property.getKey())) {
				serializer.attribute("", property.getKey(), property.getValue());
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				writeNode(serializer, ((ViewGroup) view).getChildAt(i), i, excludedProperties, ids);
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
			writeNode(serializer, view, indexInParent(view), excludedProperties, internalIds ? new int[1] : null);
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
		final List<String> excluded = excludedProperties;
		final String[] xml = new String[1];
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				xml[0] = xml(excluded, false);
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
		final XmlSerializer out = serializer;
		final List<String> excluded = excludedProperties;
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					writeNode(out, view, indexInParent(view), excluded, null);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/**
	 * Tap with options: tapCount, duration (seconds), tapOffset, touchCount.
	 */
	public void tapWithOptions(Map<String, String> options) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void tapWithOptions(Map<String, String> options, boolean updateActionStatus) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void multitouch(String precision) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void pan(String offset) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void pan(String offset, String precision) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void swipe(String direction) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void swipe(String direction, String precision) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void pinch(String scale) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void pinch(String scale, String precision) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void rotate(float angle) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void rotate(float angle, String precision) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void scroll(String offset) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void scrollToVisible(String targetLocator, String direction) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void type(String text) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void setSlider(String value) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void setSwitch(String value) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void setPicker(String value) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
	}

	public void setMapRegion(String center, String span) throws Exception {
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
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
