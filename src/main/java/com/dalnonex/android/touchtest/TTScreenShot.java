package com.dalnonex.android.touchtest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screenshots as Base64-encoded PNG strings. The screen is the current activity's window with
 * the top dialog window and the popup in focus drawn over it at their places on screen. Drawing
 * happens on the UI thread.
 */
public class TTScreenShot extends TTAbstractScreenShot {

	public static String screenshot() {
		final TTCurrentActivity current = TTActivityManager.getInstance().getCurrentActivity();
		final TTResultHolder holder = new TTResultHolder();
		TouchTestHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				holder.string = toBase64Png(drawScreen(current, new int[2]));
			}
		});
		return holder.string;
	}

	public static String screenshot(final View view) {
		final TTResultHolder holder = new TTResultHolder();
		TouchTestHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				holder.string = toBase64Png(getBitmapFromView(view));
			}
		});
		return holder.string;
	}

	/**
	 * The web view as it is shown on screen.
	 */
	public static String screenshot(WebView webView) {
		return screenshot((View) webView);
	}

	/**
	 * The part of the screen at x, y (screen coordinates) of the given size, cut to what the
	 * screen holds. A rectangle wholly off the screen fails with InvalidFrameLocator.
	 */
	public static String screenshot(final int x, final int y, final int width, final int height) {
		final TTCurrentActivity current = TTActivityManager.getInstance().getCurrentActivity();
		final TTResultHolder holder = new TTResultHolder();
		TouchTestHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int[] origin = new int[2];
				Bitmap screen = drawScreen(current, origin);
				Rect frame = new Rect(x - origin[0], y - origin[1], x - origin[0] + width, y - origin[1] + height);
				if (!frame.intersect(0, 0, screen.getWidth(), screen.getHeight())) {
					throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator",
							"frame={" + x + "," + y + "," + width + "," + height + "}");
				}
				holder.string = toBase64Png(Bitmap.createBitmap(screen, frame.left, frame.top, frame.width(), frame.height()));
			}
		});
		return holder.string;
	}

	/**
	 * The element that the page script finds, as the web view shows it; ElementNotFound when the
	 * page finds none.
	 */
	public static String screenshotWebView(WebView webView, String locator) {
		String rect = TTAUTJavaScriptEvaluator.getInstance().execute(webView,
				"window.TouchTestLocator.inspectWithLocator(" + JSONObject.quote(locator) + ")");
		if (rect != null && !rect.isEmpty()) {
			try {
				JSONObject json = new JSONObject(rect);
				return screenshotWebView(webView, (int) json.getDouble("x"), (int) json.getDouble("y"),
						(int) Math.ceil(json.getDouble("w")), (int) Math.ceil(json.getDouble("h")));
			} catch (JSONException e) {
				TTLog.log("Not an element rect: " + rect, e);
			}
		}
		throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound", locator);
	}

	/**
	 * The part of the web view at x, y of the given size, in page coordinates (scaled by the web
	 * view's zoom), cut to the web view. A rectangle wholly off it fails with InvalidFrameLocator.
	 */
	public static String screenshotWebView(final WebView webView, final int x, final int y, final int width, final int height) {
		final TTResultHolder holder = new TTResultHolder();
		TouchTestHelper.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				float scale = webView.getScale();
				Bitmap bitmap = getBitmapFromView(webView);
				Rect frame = new Rect(Math.round(x * scale), Math.round(y * scale), Math.round((x + width) * scale), Math.round((y + height) * scale));
				if (!frame.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
					throw new TouchTestDriverException("TouchTestDriverException.InvalidFrameLocator",
							"frame={" + x + "," + y + "," + width + "," + height + "}");
				}
				holder.string = toBase64Png(Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height()));
			}
		});
		return holder.string;
	}

	/**
	 * Draws the activity's decor view, then the other windows on top; origin gets the screen
	 * position of the bitmap's top left corner.
	 */
	private static Bitmap drawScreen(TTCurrentActivity current, int[] origin) {
		View base = current.getActivity().getWindow().getDecorView();
		base.getLocationOnScreen(origin);
		Bitmap screen = getBitmapFromView(base);
		Canvas canvas = new Canvas(screen);
		drawWindow(canvas, origin, current.getDecorView(), base);
		drawWindow(canvas, origin, current.getPopupWindowDecorView(), base);
		return screen;
	}

	private static void drawWindow(Canvas canvas, int[] origin, View window, View base) {
		if (window == null || window == base || !window.isShown()) {
			return;
		}
		int[] location = new int[2];
		window.getLocationOnScreen(location);
		canvas.save();
		canvas.translate(location[0] - origin[0], location[1] - origin[1]);
		canvas.drawBitmap(getBitmapFromView(window), 0, 0, null);
		canvas.restore();
	}
}
