package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;
import android.widget.PopupWindow;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTToucher;
import com.dalnonex.android.touchtest.locator.LocatorParser;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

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
		throw new UnsupportedOperationException("Native playback: actions, locators, waits, outputs and validations");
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
		return view instanceof android.webkit.WebView ? ((android.webkit.WebView) view).getScale() : view.getResources().getDisplayMetrics().density;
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
		((android.webkit.WebView) view).goBack();
	}

	public void webForward() {
		((android.webkit.WebView) view).goForward();
	}

	/**
	 * Reloads the web view's page (called on the UI thread).
	 */
	public void refresh() {
		((android.webkit.WebView) view).reload();
	}
}
