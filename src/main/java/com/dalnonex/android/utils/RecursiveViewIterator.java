package com.dalnonex.android.utils;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import java.util.Iterator;
import java.util.Stack;

/**
 * Recursive View Iterator.
 * <p/>
 * Usage:
 * View rootView;
 * for (RecursiveViewIterator it = new RecursiveViewIterator(rootView); it.hasNext(); ) {
 * View v = it.next();
 * // do what ever you want
 * }
 */
public class RecursiveViewIterator implements Iterator<View> {
	private final static String logTag = "RecursiveViewIterator";

	private Stack<View> viewStack = new Stack<View>();
	private ViewProcessor processor;

	/**
	 * @param view
	 * 		root view
	 */
	public RecursiveViewIterator(final View view) {
		this(view, null);
	}

	/**
	 * @param view
	 * 		root view
	 * @param processor
	 * 		processes each view; note that the descendants of a view won't be iterated if it returns true for that view.
	 */
	public RecursiveViewIterator(final View view, final ViewProcessor processor) {
		// A null root gives an iterator with nothing to return.
		if (null != view) {
			viewStack.push(view);
		}
		this.processor = processor;
	}

	@Override
	public boolean hasNext() {
		return !viewStack.empty();
	}

	@Override
	public View next() {
		// Depth-first: children are pushed in index order, so the last child comes out first. On
		// an empty stack this returns null instead of throwing.
		View result = null;
		boolean enumChildrenOfChild = true;
		if (hasNext()) {
			result = viewStack.pop();
			assert (null != result);

			// let the processor handle the view; its children are skipped if it returns true
			if ((null != processor) && processor.process(result)) {
				enumChildrenOfChild = false;
			}

			// AdapterView extends ViewGroup, so the cast holds in both cases.
			if ((result instanceof ViewGroup) || (result instanceof AdapterView)) {
				if (enumChildrenOfChild) {
					final ViewGroup vg = (ViewGroup) result;
					for (int i = 0; i < vg.getChildCount(); ++i) {
						assert (null != vg.getChildAt(i));
						viewStack.push(vg.getChildAt(i));
					}
				}
			}
		}

		return result;
	}

	/**
	 * Removal is not supported; this does nothing.
	 */
	@Override
	public void remove() {
	}

	/**
	 * Get top level parent of this view.
	 *
	 * @param view
	 * 		view
	 * @return top level view
	 */
	public static View getTopParent(final View view) {
		// Walks every ancestor, keeping the outermost one that is a View and skipping non-View
		// parents; with no View parent the view itself is returned.
		View result = view;

		ViewParent vp = view.getParent();
		while (null != vp) {
			if (vp instanceof View) {
				result = (View) vp;
				Log.d(logTag, "  :: is View");
			}
			vp = vp.getParent();
		}

		return result;
	}

	/**
	 * View processor used within the view iterator.
	 */
	public static abstract class ViewProcessor {
		public abstract boolean process(final View element);

		public View get_topView() {
			return topView;
		}

		public void set_topView(final View topView) {
			this.topView = topView;
		}

		private View topView;
	}
}
