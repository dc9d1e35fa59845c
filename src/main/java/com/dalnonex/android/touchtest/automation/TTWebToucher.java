/*
 * Turns a web locator into a screen point on a WebView and taps or pans there.
 * getViewLocationFromJS runs the locator script on the UI thread and parses the returned rect JSON
 * with locationFromRectJson into a view point scaled by the WebView zoom. It makes up to six
 * attempts, stopping as soon as a point is found. webTap and webPan take that point and pass it to
 * TTToucher. A shared result holder carries the JSON string, point and last exception from the
 * UI-thread runnable back to the calling thread, which must not be the main thread.
 */
package com.dalnonex.android.touchtest.automation;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTAbstractScreenShot;
import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.TouchTestHelper;
import com.dalnonex.android.touchtest.automation.elements.TTNativeElement;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TTWebToucher {

	/**
	 * Half the long-press timeout; the three-argument webTap halves it again, so its taps last a
	 * quarter of the long-press timeout.
	 */
	public static long DEFAULT_WEB_TAP_DURATION_IN_MILLISECONDS = ViewConfiguration.getLongPressTimeout() / 2;

	public static void webPan(final WebView webView, final String locator,
			final float x, final float y, final String precision) throws Exception {
		
		// Get the element's location and the webview's scale
		TTAbstractScreenShot.TTResultHolder result = getViewLocationFromJS(webView, locator, x, y);
		// Unlike the coordinate webTap, a pan has no JavaScript fallback, so a missing element is
		// an error.
		if (result.point == null) {
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", locator);
		}
		final TTAbstractScreenShot.TTResultHolder webScaleHolder = new TTAbstractScreenShot.TTResultHolder();
		// The WebView scale is read inside a runnable given to runOnUiThread and handed back
		// through the holder's floatValue.
		TouchTestHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webScaleHolder.floatValue = webView.getScale();
			}
		});

		// The precision string becomes motion players, with distances adjusted by the WebView zoom
		// scale.
		LinkedList<TTToucher.TTMotionEventPlayer> positions = TTNativeElement.parsePrecisionData(precision, webScaleHolder.floatValue);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		Rect screenRect = new Rect();
		Activity activity = TTActivityManager.getInstance()
				.getCurrentActivity().getActivity();
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);

		webView.getWindowVisibleDisplayFrame(screenRect);

		// Ratio of the visible frame width to the display width, e.g. a 540 px frame on a 1080 px
		// display gives 0.5, and 1.0 when the window fills the width.
		float scale = (float) screenRect.width() / displaymetrics.widthPixels;
		TTToucher.pan(scale, webView, result.point,
				positions);
		
		
	}

	/**
	 * 
	 * @param webView
	 *            The WebView to be tapped
	 * @param locator
	 *            The TouchTestLocator.js locator directing the location where
	 *            the tap is to occur
	 * @param tapCount
	 *            The number of taps to perform
	 * @return the type of the tapped element, or an empty string
	 */

	public static String webTap(WebView webView, String locator, int tapCount) {

		// Get the element's location
		TTAbstractScreenShot.TTResultHolder result = getViewLocationFromJS(webView, locator, -1, -1);

		// No location after all attempts means the element was not found.
		if (result.point == null) {
			throw new TouchTestDriverException(
					"TouchTestDriverException.ElementNotFound", locator);
		} else {
			// Scale 1 is passed because result.point is already in scaled view pixels.
			TTToucher.tap(1, webView, result.point,
					DEFAULT_WEB_TAP_DURATION_IN_MILLISECONDS / 2, tapCount);
			// The type defaults to empty when the locator JSON has no "type" key or cannot be
			// parsed.
			String nativeElementType = "";
			try {
				JSONObject elementData = new JSONObject(new JSONTokener(
						result.string));
				nativeElementType = elementData.getString("type");
			} catch (JSONException e) {
			}
			return nativeElementType;
		}
	}

	public static String webTap(final WebView webView, final String locator,
			final float x, final float y, final int tapCount,
			long tapDuration) {

		TTAbstractScreenShot.TTResultHolder result = getViewLocationFromJS(webView, locator, x, y);

		if (result.point == null) {
			TTLog.log("Unable to find coordinates of web element with locator: " + locator
					+ ". Tapping on element using Javascript.");
			// Without coordinates the click is done in the page itself, and the method then
			// returns an empty string.
			TTAUTJavaScriptEvaluator.getInstance().performWebClickUsingJavaScript(webView, locator);
		}
		else {
			TTLog.log("Tapping on web element: locator: "
					+ locator + ", x: " + result.point.x + ", y: " + result.point.y + ", tapCount: " + tapCount
					+ ", tapDuration: " + tapDuration);
			TTToucher.tap(1, webView, result.point, tapDuration, tapCount);
			
			try {
				JSONObject elementData = new JSONObject(new JSONTokener(
						result.string));
				return elementData.getString("type");
			}
			catch (JSONException e) {
				
			}
		}
		return "";
	}

	// Runs the locator Javascript in the webView on the UI thread,
	// retrying until the element's location is found.
	// Must not be called from the main thread.
	public static TTAbstractScreenShot.TTResultHolder getViewLocationFromJS(
			final WebView webView, final String locator, final float x,
			final float y) {
		final TTAbstractScreenShot.TTResultHolder returnHolder = new TTAbstractScreenShot.TTResultHolder();

		final Runnable attemptToFindView = new Runnable() {

			@Override
			public void run() {
				// JSONObject.quote wraps the locator as a quoted, escaped JS string literal, so
				// quotes inside it cannot break the script.
				returnHolder.string = TTAUTJavaScriptEvaluator.getInstance().execute(webView,
						"javascript:window.TouchTestLocator.inspectWithLocator("
								+ JSONObject.quote(locator) + ");");
				TTLog.log("webTap element bounded by rect " + returnHolder.string);
				if (returnHolder.string != null && !returnHolder.string.isEmpty()) {
					float scale = webView.getScale();

					try {
						TTLog.debug("Webview scale at " + scale);
						TTLog.debug("Webview scrolled at " + webView.getScrollX()
								+ ", " + webView.getScrollY());

						// Any parse or lookup failure is caught below, leaving point null so the
						// caller's loop tries again.
						PointF point = locationFromRectJson(
								returnHolder.string, scale, x, y);

						TTLog.debug("Action starting at " + point.x + ", "
								+ point.y);

						Activity activity = TTActivityManager.getInstance()
								.getCurrentActivity().getActivity();
						TTDebugHudView.show(activity, point, webView);
						
						returnHolder.point = point;

					} catch (Exception e) {
						TTLog.log("Caught Exception: ", e);
					}
				} else {
					TTLog.log("No result from TouchTestLocator");
				}
			}
		};
		
		// Six attempts in total, because tries runs from 1 to 6 before the loop condition fails.
		final int MAX_RETRIES = 5;

		int tries = 0;

		// one initial attempt plus at most MAX_RETRIES retries for finding the web element
		while (tries <= MAX_RETRIES) {
			tries++;
			// Cleared on each attempt, so after the loop the holder only keeps the exception from
			// the last try.
			returnHolder.exception = null;
			TTLog.log("Trying " + tries + " to find coordinates of web element with locator: " + locator);
			if (Looper.myLooper() == Looper.getMainLooper()) {
				throw new TouchTestDriverException("This should not run on the main thread",
						new RuntimeException("This should not run on the main thread"), new Object[0]);
			}
			try {
				TouchTestHelper.runOnUiThread(attemptToFindView);
			} catch (Exception e) {
				returnHolder.exception = e;
			}
			if (returnHolder.point != null) {
				return returnHolder;
			}
		}
		// if we get this far, we were unable to find the location of the
		// web element by locator.
		return returnHolder;
	}

	/**
	 * The JSON rect (keys x, y, w, h) and any explicit offsets are multiplied by the WebView
	 * scale. With -1 for x or y the centre is used on that axis. Example: x=10, y=20, w=100, h=40,
	 * scale 2 and both offsets -1 give left 20, top 40, width 200, height 80, so the point is
	 * (120, 80). With x=5 instead, point_x is 20 + 10 = 30.
	 */
	private static PointF locationFromRectJson(String jsonString, float scale,
			float x, float y) throws Exception {

		JSONObject json = new JSONObject(new JSONTokener(jsonString));

		float height = (float) (json.getDouble("h") * scale);
		float width = (float) (json.getDouble("w") * scale);
		float left = (float) (json.getDouble("x") * scale);
		float top = (float) (json.getDouble("y") * scale);

		float point_x = left + 0;
		float point_y = top + 0;

		if (x == -1) {
			point_x += width / 2.0f;
		} else {
			point_x += x * scale;
		}

		if (y == -1) {
			point_y += height / 2.0f;
		} else {
			point_y += y * scale;
		}

		return new PointF(point_x, point_y);
	}
}
