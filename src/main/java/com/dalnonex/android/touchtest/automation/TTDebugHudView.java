package com.dalnonex.android.touchtest.automation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalnonex.android.touchtest.TTLog;

/**
 * Debug overlay that marks where a web action lands.
 */
public class TTDebugHudView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private PointF mark;

	public TTDebugHudView(Context context) {
		super(context);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(4);
	}

	/**
	 * Shows the point (in web view coordinates) over the web view of the activity, while the debug
	 * HUD is on (TTLog.s_debugHud). One overlay over the activity's window is kept and moved.
	 */
	public static void show(Activity activity, PointF point, WebView webView) {
		if (!TTLog.s_debugHud) {
			return;
		}
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		TTDebugHudView hud = null;
		for (int i = 0; i < decor.getChildCount() && hud == null; i++) {
			if (decor.getChildAt(i) instanceof TTDebugHudView) {
				hud = (TTDebugHudView) decor.getChildAt(i);
			}
		}
		if (hud == null) {
			hud = new TTDebugHudView(activity);
			decor.addView(hud, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		int[] web = new int[2];
		int[] origin = new int[2];
		webView.getLocationInWindow(web);
		decor.getLocationInWindow(origin);
		hud.mark = new PointF(web[0] - origin[0] + point.x, web[1] - origin[1] + point.y);
		hud.bringToFront();
		hud.invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mark != null) {
			canvas.drawCircle(mark.x, mark.y, 12 * getResources().getDisplayMetrics().density, paint);
		}
	}
}
