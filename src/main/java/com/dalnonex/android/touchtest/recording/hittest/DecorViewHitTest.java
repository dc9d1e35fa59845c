/*
 * Keeps a flat list of the views under a window's decor view, each with its window rectangle, and
 * answers which one lies at a point. The list is filled depth first, parent before children, and
 * searched from its end, so deeper views and later siblings are tried first. The constructor fills
 * it once and adds a HUD overlay; refresh() rebuilds it under the same lock by swapping in new
 * lists. getViewAt filters by a flag mask and records the point, rectangle, view and flags that
 * the HUD draws. Rect objects are recycled through a pool.
 */
package com.dalnonex.android.touchtest.recording.hittest;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.automation.TTDebugHudView;
import com.dalnonex.android.utils.ContextUtils;
import com.dalnonex.android.utils.TTUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DecorViewHitTest
{
	/**
	 * Read only in smart mode: a view whose class is in this set is skipped when it has no title.
	 */
	private static Set<Class<View>> ignoredClasses = new HashSet<Class<View>>();
	
	private View decorView;
	/**
	 * views and viewRects are parallel lists, so entry i of one matches entry i of the other; the
	 * reversed pair holds the same entries back to front for lookups. They are volatile because
	 * refresh swaps in new list objects.
	 */
	private volatile List<View> views;
	private volatile List<Rect> viewRects;
	private volatile List<View> reversedViews;
	private volatile List<Rect> reversedRects;
	/**
	 * This rect is reused for every hit and also serves as the token for the delayed clear, so
	 * removeCallbacksAndMessages drops the clear left by the previous hit.
	 */
	private final Rect foundRect = new Rect();
	View foundView;
	private int flags;
	private Point touchPoint;
	private final Object lock = new Object();
	private final List<Rect> rectPool = new ArrayList<Rect>();
	/**
	 * Holds the lists swapped out by the last refresh; their contents are never read, only cleared
	 * and refilled by the next refresh.
	 */
	private List<View> cachedViews;
	private List<Rect> cachedRects;
	/**
	 * Created on the thread that builds this object, which needs a Looper; the delayed clear and
	 * the posted invalidations run on that thread.
	 */
	private Handler handler = null;

	DecorViewHitTestHud hud;

	public DecorViewHitTest(View decorView)
	{
		this.views = new LinkedList<View>();
		this.viewRects = new LinkedList<Rect>();
		this.reversedViews = new LinkedList<View>();
		this.reversedRects = new LinkedList<Rect>();
		this.decorView = decorView;
		this.instrument();
	}

	private void instrument()
	{
		long start = System.currentTimeMillis();
		
		if (handler == null)
			handler = new Handler();
		
		TTLog.debug("TTDecorViewHitTest: Instrumenting " + decorView + "...");
		
		synchronized (lock)
		{
			// Rects from the previous run go back to the pool before the lists are cleared, so
			// instrumentTree can reuse them.
			rectPool.addAll(viewRects);
			views.clear();
			viewRects.clear();
			
			// With no parent HUD passed in, instrumentTree creates the overlay; the decor view
			// itself is never added to the lists, only its descendants.
			hud = this.instrumentTree(decorView, null, views, viewRects, TTUtils.getBounds(decorView));

			reversedViews.clear();
			reversedViews.addAll(views);
			Collections.reverse(reversedViews);

			reversedRects.clear();
			reversedRects.addAll(viewRects);
			Collections.reverse(reversedRects);
		}

		if (TTLog.s_debug)
			TTLog.debug("TTDecorViewHitTest: " + views.size() + " view(s) were instrumented in "+ (System.currentTimeMillis() - start) + "msec");
		
		if (TTAutomationTaskHandler.isHUDEnabled())
		{
			// The overlay covers the whole window only when debug HUD drawing is on, and is
			// otherwise sized 1x1; decorView must be a ViewGroup for the add below.
			if (TTLog.s_debugHud)
				hud.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			else
				hud.setLayoutParams(new FrameLayout.LayoutParams(1, 1));

			((ViewGroup) decorView).addView(hud);
		}
	}

	/**
	 * Each child's clip starts as the parent's clip intersected with the child's bounds from
	 * TTUtils. A child outside that clip is skipped unless its local visible rect has both left
	 * and top negative, which marks it as flipped. A hidden ViewGroup is still added itself, but
	 * its children are not visited, so lookups must check isShown.
	 */
	private DecorViewHitTestHud instrumentTree(View view, DecorViewHitTestHud parentHud, List<View> outViews, List<Rect> outRects, Rect bounds)
	{
		DecorViewHitTestHud hud = parentHud;
		
		if (hud == null)
			hud = new DecorViewHitTestHud(view.getContext(), view, this);

		if (!view.isShown())
		{
			TTLog.debug("TTDecorViewHitTest: not shown " + view);
		}
		else if (!(view instanceof DecorViewHitTestHud))
		{
			if (view instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++)
				{
					Rect childBounds = obtainRect();
					childBounds.top = bounds.top;
					childBounds.bottom = bounds.bottom;
					childBounds.left = bounds.left;
					childBounds.right = bounds.right;
					View v = group.getChildAt(i);
					boolean flip = false;
					if (!childBounds.intersect(TTUtils.getBounds(v)))
					{
						Rect visibleLocal = obtainRect();
						v.getLocalVisibleRect(visibleLocal);
						if (visibleLocal.left < 0 && visibleLocal.top < 0) // In "reverse X/Y and R/L mode" since View is right aligned...
							flip = true;
						else
							continue;
					}
					
					if (!isHud(v))
					{
						addViewBounds(v, outViews, outRects, flip);
						if (v instanceof ViewGroup)
							instrumentTree(v, hud, outViews, outRects, childBounds);
					}
					// The clip rect goes back to the pool only after the subtree below has used
					// it.
					rectPool.add(childBounds);
				}
			}
		}
		return hud;
	}

	private boolean isHud(View v)
	{
		return v instanceof TTDebugHudView || v instanceof DecorViewHitTestHud;
	}

	private void addViewBounds(View view, List<View> views, List<Rect>  viewRects, boolean flip)
	{
		int[] location = new int[2];
		view.getLocationInWindow(location);
		views.add(view);
		Rect rect = obtainRect();

		if (flip)
		{
			// A flipped view is measured back from its window location: location 1080,200 with
			// size 300x100 gives the rect 780,100 to 1080,200.
			rect.left = location[0] - view.getMeasuredWidth();
			rect.top = location[1] - view.getMeasuredHeight();
			rect.right = location[0];
			rect.bottom = location[1];
		}
		else
		{
			rect.left = location[0];
			rect.top = location[1];
			rect.right = location[0] + view.getMeasuredWidth();
			rect.bottom = location[1] + view.getMeasuredHeight();
		}

		viewRects.add(rect);
	}

	private Rect obtainRect()
	{
		// Pooled rects keep their old values, so callers overwrite all four sides.
		return (rectPool.size() > 0) ? rectPool.remove(0) : new Rect();
	}

	/**
	 * Flag bits: 2 requires view.isShown() and TTHitTester.isVisibleOnScreen, 4 requires
	 * TTHitTester.isInteractive, 8 turns on smart matching by title. Without smart matching, the
	 * first rect that contains the point and passes the checks wins. With smart matching, a view
	 * with a title wins at once; otherwise the view becomes the candidate.
	 */
	public View getViewAt(int x, int y, int flags)
	{
		if (TTLog.s_debug)
			TTLog.debug("TTDecorViewHitTest: get view at " + x + "," + y + " with " + reversedRects.size() + "/" + reversedViews.size() + " view(s) in decorView at " + decorView.getLeft() + "," + decorView.getTop());
			
		Iterator<View> views;
		Iterator<Rect> rects;
		Rect rect;
		View foundViewCandidate = null;
		boolean foundViewComplete = false;
		View view;
		View result = null;
		synchronized (lock)
		{
			views = reversedViews.iterator();
			rects = reversedRects.iterator();
			while (rects.hasNext())
			{
				rect = rects.next();
				view = views.next();
				if (rect.contains(x, y))
				{
					if (TTLog.s_debug)
						TTLog.debug("TTDecorViewHitTest: Checking " + view + " at " + rect);
					
					boolean mustBeVisible = (flags & 2) == 2;
					boolean mustBeInteractive = (flags & 4) == 4;
					boolean smartLocator = (flags & 8) == 8;

					if(TTLog.s_debug)
						TTLog.debug("TTDecorViewHitTest: conditions : mustBeVisible=" + mustBeVisible + ", mustBeInteractive=" + mustBeInteractive + ", smartLocator=" + smartLocator);
					if (mustBeVisible)
					{
						if (!view.isShown() || !TTHitTester.isVisibleOnScreen(view))
							continue;
					}

					if (mustBeInteractive)
					{
						if (!TTHitTester.isInteractive(view))
						{
							// When both visible and interactive are required, a non-interactive
							// hit hands over to its nearest interactive ancestor, which becomes a
							// complete candidate; the hit view itself is still skipped.
							if (mustBeInteractive && mustBeVisible && !foundViewComplete)
							{
								ViewParent parent;

								while ((parent = view.getParent()) != null)
								{
									if (parent instanceof View)
									{
										view = (View) parent;
										if (TTHitTester.isInteractive(view))
										{
											foundViewComplete = true;
											foundViewCandidate = view;
											break;
										}
									}
									else
										break;
								}
							}
							continue;
						}
					}

					String relation = null;
					String title = null;
					if (smartLocator)
					{
						// relation is " child" when the view lies under the candidate, " parent"
						// when the candidate lies under the view, and null otherwise.
						relation = findRelationPath(view, foundViewCandidate, " child");
						if (relation == null)
							relation = findRelationPath(foundViewCandidate, view, " parent");
						title = TouchTestDriver.getInstance().getTouchTestId(view);
	
						// The title falls back from the touch test id to the resource entry name,
						// then to the string for the view id; an empty result counts as no title.
						if (title == null)
						{
							title = ContextUtils.getInstance().getResourceEntryName(view.getId());
							if(title.isEmpty())
								title = ContextUtils.getInstance().getString(view.getId());
						}
						if(title.isEmpty())
							title = null;
						TTLog.debug("TTDecorViewHitTest: TouchTest ID = " + title);
						if (title == null && ignoredClasses.contains(view.getClass()))
							continue;
	
						if (TTLog.s_debug)
							TTLog.debug("TTDecorViewHitTest: I have " + view + " at " + rect + " " + ((title != null) ? (" id=" + title) : "") + ((relation != null) ? (" " + relation) : ""));
					}
					
					// Example with flag 8: a label with no title sits inside a button whose title
					// is login. The label is hit first and becomes the candidate; the button is
					// then its parent and has a title, so the button is returned.
					if (foundViewCandidate == null || foundViewComplete)
					{
						if (touchPoint == null)
							touchPoint = new Point();
						touchPoint.x = x;
						touchPoint.y = y;
						foundRect.set(rect);
						foundView = view;
						this.flags = flags;

						if (smartLocator)
						{
							if (title != null)
							{
								if (TTLog.s_debug)
									TTLog.debug("TTDecorViewHitTest: I have found with ttid : " + view + ((title != null) ? (" id=" + title) : "") + ((relation != null) ? (" " + relation) : ""));
								result = view;
								break;
							}
							foundViewCandidate = view;
						}
						else
						{
							result = view;
							break;
						}
					}
					else if (title != null && relation != null)
					{
						// We need to select a parent/child that is smart and has the hittest property !
						if (TTLog.s_debug)
							TTLog.debug("TTDecorViewHitTest: I have found parent/child with ttid : " + view + ((title != null) ? (" id=" + title) : "") + ((relation != null) ? (" " + relation) : ""));
						foundRect.set(rect);
						foundViewCandidate = view;
						foundView = foundViewCandidate;
						result = view;
						break;
					}
				}
			}
		}

		if (TTLog.s_debug)
			TTLog.debug("TTDecorViewHitTest: get view at " + x + "," + y + " is " + foundView + " at " + foundRect);
		
		// The HUD highlight is cleared 2 seconds after the last hit.
		if (foundView != null)
		{
			// foundView may still hold an earlier hit, so the clear is rescheduled even when this
			// call found nothing.
			handler.removeCallbacksAndMessages(foundRect);
			handler.postAtTime(new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (lock)
					{
						foundView = null;
						foundRect.set(0, 0, 0, 0);
					}
					hud.invalidate();
				}
			}, foundRect, SystemClock.uptimeMillis() + 2000);
		}
		
		// On the main thread the HUD is invalidated directly; from any other thread the
		// invalidation is posted to the handler's thread.
		if (Looper.getMainLooper() == Looper.myLooper())
			hud.invalidate();
		else
			handler.post(new Runnable() {
				public void run() {
					hud.invalidate();
				}
			});
		
		// Without a definite match, fall back to the best candidate found so far
		return (result != null) ? result : foundViewCandidate;
	}

	private static String findRelationPath(View view, View candidate, String action)
	{
		String result = null;
		// Searches every ViewGroup under candidate at any depth and returns action when view is
		// found there, or null otherwise; equal or null arguments give null.
		if (view == candidate || view == null || candidate == null)
			return null;

		if (candidate instanceof ViewGroup)
		{
			ViewGroup viewGroup = (ViewGroup) candidate;

			for (int i = 0; i < viewGroup.getChildCount(); i++)
			{
				if (viewGroup.getChildAt(i) == view)
					return action;
				else if (viewGroup.getChildAt(i) instanceof ViewGroup)
				{
					String actionTmp = findRelationPath(view, viewGroup.getChildAt(i), action);
					if (actionTmp != null)
					{
						result = actionTmp;
						break;
					}
				}
			}
		}
		return result;
	}

	public void clear()
	{
		// Empties all four lists without returning their rects to the pool, so lookups find
		// nothing until the next refresh.
		viewRects.clear();
		views.clear();
		reversedRects.clear();
		reversedViews.clear();
	}

	public Rect getFoundRect()
	{
		return foundRect;
	}

	public View getFoundView()
	{
		return foundView;
	}

	/**
	 * Builds into the cached lists, or new ones, and reuses the existing HUD. Only after that are
	 * the current rects returned to the pool, so the tree being built cannot take rects that the
	 * active list still holds.
	 */
	void refresh()
	{
		synchronized (lock)
		{
			List<View> newViews;
			
			if (cachedViews != null)
				newViews = cachedViews;
			else
				newViews = new ArrayList<View>();
			
			List<Rect> newRects;
			if (cachedRects != null)
				newRects = cachedRects;
			else
				newRects = new ArrayList<Rect>();
			
			newViews.clear();
			newRects.clear();
		
			this.instrumentTree(decorView, hud, newViews, newRects, TTUtils.getBounds(decorView));
			
			rectPool.addAll(viewRects);
			
			cachedViews = views;
			cachedRects = viewRects;
			views = newViews;
			viewRects = newRects;
			reversedViews = new ArrayList<View>(views);
			Collections.reverse(reversedViews);
			reversedRects = new ArrayList<Rect>(viewRects);
			Collections.reverse(reversedRects);
		}
	}

	public View getDecorView()
	{
		return decorView;
	}

	public int getFlags() 
	{
		return flags;
	}

	public Point getTouchPoint()
	{
		// Null until the first hit; the delayed clear does not reset it.
		return touchPoint;
	}	
}
