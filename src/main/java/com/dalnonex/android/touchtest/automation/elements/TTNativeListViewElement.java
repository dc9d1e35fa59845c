package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;
import android.widget.AbsListView;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriverException;
import com.dalnonex.android.touchtest.automation.TTAppActionStatus;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.locator.Locator;

public class TTNativeListViewElement extends TTNativeElement {

	private long scrollTimeout = 5000;	// milliseconds
	private long pollInterval = 100;	// milliseconds

	protected TTNativeListViewElement(AbsListView view, boolean isMainActivityView) {
		super(view, isMainActivityView);
	}

	@Override
	public void scroll(final String offset) throws Exception {
		// Marked incomplete until the delayed scroll finishes. A zero offset is marked complete
		// without scrolling.
		TTAppActionStatus.setAppActionCompletionStatus(false);

		this.runOnMainThread(new Runnable() {

			@Override
			public void run() {

				getView().postDelayed(new Runnable() {
					@Override
					public void run() {
						int offsetValue;

						String offsetString = offset;
						// For an "x,y" offset only the second value is used, so "0,250" scrolls by
						// 250.
						if (offsetString != null && offsetString.contains(",") && offsetString.split(",").length == 2) {
							offsetString = offsetString.split(",")[1];
						}
						// The fraction is dropped: "12.7" scrolls by 12 and "-0.5" by 0.
						offsetValue = (int) Float.parseFloat(offsetString);

						if (offsetValue != 0) {
							// scroll duration is at least 500 ms
							int duration = java.lang.Math.max(500, java.lang.Math.abs(offsetValue));
							((AbsListView) getView()).smoothScrollBy(offsetValue, duration);

							// Completion is signalled only after the scroll's own duration has
							// elapsed.
							getView().postDelayed(new Runnable() {
								@Override
								public void run() {
									TTAppActionStatus.setAppActionCompletionStatus(true);
								}
							}, duration);
						}
						else {
							TTAppActionStatus.setAppActionCompletionStatus(true);
						}
					}
				}, 500);
			}
		});
	}

	@Override
	public void scrollToVisible(String targetLocator, String direction) throws Exception {
		// Locators in object form are reduced to their primary value
		if (targetLocator.startsWith("{")) {
			Locator locator = Locator.parse(targetLocator);
			targetLocator = locator.getPrimaryValue();
		}

		final AbsListView listView = (AbsListView) getView();

		try {
			// Check whether the element is already visible in the list.
			TTNativeElement target = TTAutomationTaskHandler.findElementWithoutWait(targetLocator, false);
			ensureVisibleInList(target);
		}
		catch (TouchTestDriverException e) {
			// Unlike scrollUntilFound, ElementNotVisible here also starts a scroll search.
			if (e.getMessageID() == "TouchTestDriverException.ElementNotFound"
					|| e.getMessageID() == "TouchTestDriverException.ElementNotVisible") {
				// If the element isn't visible:
				// - If the direction is scrollFromTop or none is given, scroll to the top and then scroll down.
				// - search for the element by repeatedly scrolling in that direction
				if ("scrollFromTop".equals(direction) || direction == null || direction.isEmpty()) {
					this.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							TTLog.log("Scrolling to top");
							TTAppActionStatus.setAppActionCompletionStatus(false);
							// setSelection jumps to the position immediately, after the smooth
							// scroll has been requested.
							listView.smoothScrollToPosition(0);
							listView.setSelection(0);
							TTAppActionStatus.setAppActionCompletionStatus(true);
						}
					});

					// After reaching the top, the search always proceeds downward.
					direction = "scrollDown";

					// wait until list actually scrolls to top
					long totalWaitTime = 0;
					// Waits up to scrollTimeout in pollInterval steps, which is 50 polls of 100
					// ms. The search continues even if the top is never reached.
					while (listView.getFirstVisiblePosition() != 0 && totalWaitTime < scrollTimeout) {
						Thread.sleep(pollInterval);
						totalWaitTime += pollInterval;
					}
				}
				scrollUntilFound(targetLocator, direction);
			}
			else {
				throw e;
			}
		}
	}

	private void scrollUntilFound(String targetLocator, String direction) throws Exception {
		final AbsListView listView = (AbsListView) getView();
		try {
			// find element
			TTNativeElement target = TTAutomationTaskHandler.findElementWithoutWait(targetLocator, false);

			// check to see if target element or parent of target element is a member of list after scrolling.
			ensureVisibleInList(target);

			if (target == null) {
				throw new TouchTestDriverException("Unreachable condition?: '" + targetLocator + "' not found using " + direction);
			}
		}
		catch (TouchTestDriverException e) {
			if (e.getMessageID() == "TouchTestDriverException.ElementNotFound") {
				// If list doesn't have any more data to show and target still can't be found, throw target not found.
				if ("scrollDown".equals(direction) && listView.getFirstVisiblePosition() + listView.getChildCount() >= listView.getCount()) {
					throw new TouchTestDriverException("'" + targetLocator + "' not found using " + direction);
				}
				else if ("scrollUp".equals(direction) && listView.getFirstVisiblePosition() == 0) {
					throw new TouchTestDriverException("'" + targetLocator + "' not found using " + direction);
				}

				/*
				 * to determine which direction we want to scroll, we need to figure out which position we want to scroll to.
				 * if direction is scrollDown, we want to scroll to a position equal to or lower than the bottom of the list
				 * if direction is scrollUp, we want to scroll to a position equal to or higher than the top of the list
				 */
				int scrollPosition;

				if ("scrollDown".equals(direction)) {
					// Example: with the first visible row at 10, 8 children and 50 items, the
					// target is 18; capped at the last index.
					scrollPosition = Math.min(listView.getFirstVisiblePosition() + listView.getChildCount(), listView.getCount() - 1);
				}
				else {
					// Example: with the first visible row at 10 and 8 children, the target is 2;
					// floored at 0.
					scrollPosition = Math.max(listView.getFirstVisiblePosition() - listView.getChildCount(), 0);
				}

				// scroll list to that position
				final int finalScrollPosition = scrollPosition;
				this.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						TTAppActionStatus.setAppActionCompletionStatus(false);
						listView.smoothScrollToPosition(finalScrollPosition);
						listView.setSelection(finalScrollPosition);
						TTAppActionStatus.setAppActionCompletionStatus(true);
					}
				});

				// wait until new position is actually scrolled to
				long totalWaitTime = 0;
				boolean listEmpty = false;
				// Stops when the first visible row is target-1, when the list is at either end
				// (checked before sleeping, so it takes effect on the next test), or on timeout.
				while (listView.getFirstVisiblePosition() != (finalScrollPosition - 1) && !listEmpty && totalWaitTime < scrollTimeout) {
					listEmpty = (listView.getFirstVisiblePosition() + listView.getChildCount() >= listView.getCount())
							|| (listView.getFirstVisiblePosition() == 0);
					Thread.sleep(pollInterval);
					totalWaitTime += pollInterval;
				}

				// search again after scrolling
				scrollUntilFound(targetLocator, direction);
			}
			else if (e.getMessageID() == "TouchTestDriverException.ElementNotVisible") {
				// element not visible: stop searching without error
			}
			else {
				// some other exception other than ElementNotFound
				throw e;
			}
		}
	}

	// Verifies that the target element is a list item or lies inside one
	private void ensureVisibleInList(TTNativeElement target) throws Exception {
		final AbsListView listView = (AbsListView) getView();
		View targetListAscendant = target.getView();
		// Walks up the parents until reaching a direct child of the list. Leaving the view
		// hierarchy ends the walk with null.
		while (targetListAscendant != null && targetListAscendant.getParent() != listView) {
			if (targetListAscendant.getParent() instanceof View) {
				targetListAscendant = (View) targetListAscendant.getParent();
			}
			else {
				targetListAscendant = null;
			}
		}
		// A target outside the list, or with no adapter position, counts as not found, so the
		// caller keeps scrolling.
		if (targetListAscendant == null || listView.getPositionForView(targetListAscendant) == AbsListView.INVALID_POSITION) {
			throw new TouchTestDriverException("TouchTestDriverException.ElementNotFound");
		}
	}
}
