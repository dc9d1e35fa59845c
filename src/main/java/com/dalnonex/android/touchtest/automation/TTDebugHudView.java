package com.dalnonex.android.touchtest.automation;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.webkit.WebView;

/**
 * Debug overlay that marks where a web action lands.
 */
public class TTDebugHudView extends View {

	public TTDebugHudView(Context context) {
		super(context);
	}

	/**
	 * Shows the point (in web view coordinates) over the web view of the activity.
	 */
	public static void show(Activity activity, PointF point, WebView webView) {
		throw new UnsupportedOperationException("Web views: the JS bridge, the injected script, hybrid and web actions");
	}
}
