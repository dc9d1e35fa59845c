package com.dalnonex.android.touchtest.recording.hittest;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.dalnonex.android.touchtest.TTLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Finds the view under a touch while recording, over a DecorViewHitTest of each decor view
 * that TTActivityManager reports.
 */
public class TTHitTester implements DecorViewChangedListener {

	private static TTHitTester INSTANCE = new TTHitTester();

	/**
	 * DecorViewHitTest flags: visible, interactive, preferring a view with an id; then visible only.
	 */
	private static final int SMART = 2 | 4 | 8;
	private static final int VISIBLE = 2;

	private final Map<View, DecorViewHitTest> hitTests = new WeakHashMap<View, DecorViewHitTest>();

	/**
	 * Decor views laid out again since their snapshot was taken.
	 */
	private final Set<View> changed = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

	private volatile boolean updating;

	/**
	 * The view the current gesture started on: every finger of the gesture hits it, until reset.
	 */
	private volatile View gestureView;

	private TTHitTester() {
	}

	public static TTHitTester getInstance() {
		return INSTANCE;
	}

	/**
	 * A view that handles touches itself: clickable, a text field, a list, a scroll view or a web
	 * view.
	 */
	public static boolean isInteractive(View view) {
		return view.isClickable() || view.isLongClickable() || view.isFocusableInTouchMode() || view instanceof AdapterView
				|| view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof WebView;
	}

	public static boolean isVisibleOnScreen(View view) {
		return view.getAlpha() > 0 && view.getGlobalVisibleRect(new Rect());
	}

	/**
	 * Starts keeping the hit-test snapshots of the decor views up to date: from now on each
	 * reported decor view gets a snapshot, taken again after its layout changed.
	 */
	public void startUpdater() {
		updating = true;
	}

	/**
	 * Runs off the UI thread for every recorded event: snapshots whose layout changed are taken
	 * again, so that the next touch finds them ready. They are taken on the UI thread, since a
	 * view's location is worked out in a scratch array that its whole window shares.
	 */
	public void onMotionEvent(MotionEvent motionEvent) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				List<View> decorViews;
				synchronized (hitTests) {
					decorViews = new ArrayList<View>(changed);
				}
				for (View decorView : decorViews) {
					snapshot(decorView);
				}
			}
		});
	}

	/**
	 * The view of the decor view that the event touches, or null.
	 */
	public View hitTest(View decorView, MotionEvent motionEvent) {
		View view = gestureView;
		if (view != null && view.getRootView() == decorView) {
			return view;
		}
		DecorViewHitTest hitTest = snapshot(decorView);
		// The pointer that went down, from screen to the decor view's window coordinates.
		int index = motionEvent.getActionIndex();
		int[] origin = new int[2];
		decorView.getLocationOnScreen(origin);
		int x = (int) (motionEvent.getX(index) + motionEvent.getRawX() - motionEvent.getX() - origin[0]);
		int y = (int) (motionEvent.getY(index) + motionEvent.getRawY() - motionEvent.getY() - origin[1]);
		view = hitTest.getViewAt(x, y, SMART);
		if (view == null) {
			view = hitTest.getViewAt(x, y, VISIBLE);
		}
		gestureView = view;
		return view;
	}

	/**
	 * Ends the current gesture: the next finger down is hit-tested again.
	 */
	public void reset() {
		gestureView = null;
	}

	@Override
	public void decorViewChanged(View decorView) {
		if (updating) {
			snapshot(decorView);
		}
	}

	/**
	 * The decor view's snapshot: taken now if it has none, or again if its layout changed.
	 */
	private DecorViewHitTest snapshot(final View decorView) {
		DecorViewHitTest hitTest;
		synchronized (hitTests) {
			hitTest = hitTests.get(decorView);
			if (hitTest == null) {
				hitTest = new DecorViewHitTest(decorView);
				hitTests.put(decorView, hitTest);
				decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						synchronized (hitTests) {
							changed.add(decorView);
						}
					}
				});
				return hitTest;
			}
			if (!changed.remove(decorView)) {
				return hitTest;
			}
		}
		try {
			hitTest.refresh();
		} catch (RuntimeException e) {
			// the tree could not be read: taken again next time
			TTLog.debug("TTHitTester: snapshot of " + decorView + " failed: " + e);
			synchronized (hitTests) {
				changed.add(decorView);
			}
		}
		return hitTest;
	}
}
