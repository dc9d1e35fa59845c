/*
 * Scrolls a ScrollView, either to a given pixel offset or step by step until an element found by
 * locator becomes accessible. The constructor converts a 100 dp step into pixels using the current
 * activity's display density. scrollToVisible first checks the current position. It may scroll to
 * the top, then hands off to scrollSearch, which recurses one step at a time and throws "not
 * found" at the content edge. The app action status flag stays false during scrollToVisible and is
 * set back to true in its finally block.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ScrollView;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.locator.Locator;

public class TTNativeScrollViewElement extends TTNativeElement {

	/**
	 * The 100 here is only a default; the constructor always overwrites it.
	 */
	private float scrollStepPx = 100f;		// scroll step in pixels, re-calculated from scrollStepDp in the constructor
	private static final int scrollStepDp = 100;

	public TTNativeScrollViewElement(ScrollView view, boolean isMainActivityView) {
		super(view, isMainActivityView);

		// Calculate the scrolling step for this scroll view as 100dp ("density independent pixels")
		DisplayMetrics metrics = new DisplayMetrics();
		Activity currentActivity = TTActivityManager.getInstance().getCurrentActivity().getActivity();
		WindowManager windowManager = currentActivity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(metrics);

		// For example, density 2.0 gives 200 px per step.
		scrollStepPx = scrollStepDp * metrics.density;
	}

	@Override
	public void scroll(final String offset) throws Exception {
		this.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				TTAppActionStatus.setAppActionCompletionStatus(false);
				((ScrollView) getView()).smoothScrollTo(getView().getScrollX(), (int) Float.parseFloat(offset));
				TTAppActionStatus.setAppActionCompletionStatus(true);
			}

		});
	}

	@Override
	public void scrollToVisible(String scrollToLocator, String scrollDirection) throws Exception {
		// Object-form locators are reduced to their primary value before searching.
		if (scrollToLocator.startsWith("{")) {
			Locator locator = Locator.parse(scrollToLocator);
			scrollToLocator = locator.getPrimaryValue();
		}

		final ScrollView scrollView = (ScrollView) getView();

		TTAppActionStatus.setAppActionCompletionStatus(false);

		try {
			try {
				TTNativeElement element = TTAutomationTaskHandler.findElementWithWait(scrollToLocator, 1, 1, false);
				ensureAccessible(element, scrollToLocator);
			}
			catch (TouchTestDriverException e) {
				if (e.getMessageID() == "TouchTestDriverException.ElementNotFound"
						|| e.getMessageID() == "TouchTestDriverException.ElementNotVisible") {
					float yOffset = scrollView.getScrollY();
					// Only null or "scrollFromTop" triggers the jump to the top. Any other value
					// except "scrollDown", including an empty string, is handled as an upward
					// search by scrollSearch.
					if ("scrollFromTop".equals(scrollDirection) || scrollDirection == null) {
						this.runOnMainThread(new Runnable() {

							@Override
							public void run() {
								TTLog.log("Scrolling to top");
								scrollView.smoothScrollTo(0, 0);
							}

						});
						scrollDirection = "scrollDown";
						// yOffset is set to 0 to match the scroll to the top, since getScrollY
						// read above may still hold the old position.
						yOffset = 0;
					}

					// yOffset starts at the current position, or at 0 to match the scroll to the
					// top. The current position is checked before the first step.
					scrollSearch(scrollToLocator, scrollDirection, yOffset, true);
				}
				else {
					throw e;
				}
			}
		}
		finally {
			TTAppActionStatus.setAppActionCompletionStatus(true);
		}
	}

	private void scrollSearch(String locator, String direction, float yOffset,
			boolean checkCurrentPosition) throws Exception {
		ScrollView scrollView = (ScrollView) getView();
		try {
			// Only the first call checks in place before moving; recursive calls pass false.
			if (checkCurrentPosition) {
				TTNativeElement currPosElement = TTAutomationTaskHandler.findElementWithWait(locator, 1, 1, false);
				ensureAccessible(currPosElement, locator);
				return;
			}
		} catch (TouchTestDriverException e) {
			// not found at the current position; continue scrolling
		}

		float targetScroll;

		if ("scrollDown".equals(direction)) {

			// One step scrolls forward, down to the max scroll height
			targetScroll = Math.min(yOffset + scrollStepPx, contentHeight(scrollView));
		}
		else {
			// The upward step uses the live scroll position rather than yOffset.
			targetScroll = Math.max(scrollView.getScrollY() - (scrollStepPx), 0);
		}

		final int yNewOffset = (int) targetScroll;

		this.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				// Set the scroll in pixels, smoothScrollTo uses x, y scroll
				// coordinates, not positional
				// coordinates.
				scrollView.smoothScrollTo(0, yNewOffset);
			}

		});

		try {
			TTNativeElement currPosElement = TTAutomationTaskHandler.findElementWithWait(locator, 1, 1, false);
			ensureAccessible(currPosElement, locator);
		} catch (TouchTestDriverException e) {
			if (e.getMessageID() == "TouchTestDriverException.ElementNotFound"
					|| e.getMessageID() == "TouchTestDriverException.ElementNotVisible") {
				int scrollHeight = contentHeight(scrollView);

				// Scrolling DOWN
				if ("scrollDown".equals(direction)
						&& (scrollView.getHeight() + yOffset) >= scrollHeight) {
					throw new TouchTestDriverException("'" + locator
							+ "' not found using " + direction);
				}
				// Scrolling UP
				else if ("scrollUp".equals(direction)
						&& scrollView.getScrollY() == 0) {
					throw new TouchTestDriverException("'" + locator
							+ "' not found using " + direction);
				}
				// yOffset grows by one step on each level, whatever the direction, and each step
				// adds one recursion level.
				scrollSearch(locator, direction, yOffset + scrollStepPx, false);
			} else {
				throw e;
			}
		}

	}

	// ScrollView content height is the measured height of its first
	// child; without children the view's own height is used.
	private int contentHeight(ScrollView scrollView) {
		// A ScrollView's content height is the measured height of its first child; without
		// children the view's own height is used.
		if (scrollView.getChildCount() > 0) {
			return scrollView.getChildAt(0).getMeasuredHeight();
		}
		return scrollView.getHeight();
	}
	
	private void ensureAccessible(TTNativeElement element, String locator) throws Exception {
		// An element that exists but is not accessible is reported as ElementNotFound, so the
		// callers keep scrolling instead of failing.
		if (! element.isAccessible(locator, true)) {
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound");
		}
	}
}
