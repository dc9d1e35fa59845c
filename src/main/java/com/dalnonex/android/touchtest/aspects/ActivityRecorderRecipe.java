/*
 * AspectJ advice that hooks list views into the recorder and starts a test session when an
 * activity's intent carries details the driver recognizes. The onCreate work is split in two: the
 * before advice prepares the driver and the after advice initializes it and starts the session.
 * onNewIntent covers a running activity that gets a new intent by doing all of those steps in one
 * place. Every pointcut excludes this aspect, and all state lives in the TouchTestDriver and
 * TTRecorder singletons.
 */
package com.dalnonex.android.touchtest.aspects;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;

import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.touchlocator.TTAUTJavaScriptEvaluator;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class ActivityRecorderRecipe {

	@Pointcut("(call(* android.app.ListActivity.setListAdapter(..)) && (args(android.widget.ListAdapter) && !within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe)))")
	void Activity_setListAdapter() {
	};

	@After("(Activity_setListAdapter() && args(android.widget.ListAdapter))")
	public void afterListActivitySetListAdapter(JoinPoint thisJoinPoint) {

		System.out.println("after ListActivity_setListAdapter");
		// The target is the ListActivity that received setListAdapter; because this runs after the
		// call, the list view already has its adapter when listeners are injected.
		ListActivity listActivity = (ListActivity) thisJoinPoint.getTarget();
		TTRecorder.getInstance().injectListeners(listActivity.getListView());
	}

	@Pointcut("(execution(* android.app.Activity.onNewIntent(..)) && !within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe))")
	void Activity_onNewIntent() {
	};

	@Before("(Activity_onNewIntent() && args(android.content.Intent))")
	public void beforeActivityOnNewIntent(JoinPoint thisJoinPoint) {
		Activity activity = (Activity) thisJoinPoint.getTarget();
		Intent newIntent = (Intent) thisJoinPoint.getArgs()[0];
		TouchTestDriver driver = TouchTestDriver.getInstance();
		Uri launchUrl = newIntent.getData();
		System.out.println("ActivityRecorder: before onNewIntent() activity: "
				+ activity + ", " + "launchUrl = " + launchUrl);
		if (driver.doesContainTouchTestDetails(newIntent)) {
			// A session starts only if the intent is not stale and no session is running, so a
			// repeated new intent never restarts a live session.
			if (!driver.isStaleSession(activity, newIntent)) {
				if (!driver.isSessionStarted()) {
					driver.setNewIntent(activity, newIntent);
					// This follows the same order as the onCreate advice pair: prepare, then
					// initialize with the application context, then start.
					driver.beforeActivityCreate(activity);					
					TouchTestDriver.getInstance().initDriver(
					activity.getApplicationContext());
					driver.startSession(activity);
				}
			}
		}
	}

	@Pointcut("(execution(* android.app.Activity.onCreate(..)) && (args(android.os.Bundle) && !within(com.dalnonex.android.touchtest.aspects.ActivityRecorderRecipe)))")
	void Activity_onCreate() {
	};

	@Before("(Activity_onCreate() && args(android.os.Bundle))")
	public void beforeActivityOnCreate(JoinPoint thisJoinPoint) {
		// The returned instance is not kept; the call only makes sure the evaluator singleton is
		// obtained before the activity's own onCreate runs.
		TTAUTJavaScriptEvaluator.getInstance();
		Activity activity = (Activity) thisJoinPoint.getTarget();
		TouchTestDriver driver = TouchTestDriver.getInstance();
		Uri launchUrl = activity.getIntent().getData();
		System.out.println("ActivityRecorder: before "
				+ thisJoinPoint.getTarget() + "_onCreate(), launchUrl = "
				+ launchUrl);
		if (driver.doesContainTouchTestDetails(activity.getIntent())) {
			driver.beforeActivityCreate(activity);
		}
	}

	@After("(Activity_onCreate() && args(android.os.Bundle))")
	public void afterActivityOnCreate(JoinPoint thisJoinPoint) {
		Activity activity = (Activity) thisJoinPoint.getTarget();
		TouchTestDriver driver = TouchTestDriver.getInstance();
		Uri launchUrl = null;
		if (activity.getIntent() != null)
			launchUrl = activity.getIntent().getData();
		System.out.println("ActivityRecorder: after "
				+ thisJoinPoint.getTarget() + "_onCreate(), launchUrl = "
				+ launchUrl);
		if (driver.doesContainTouchTestDetails(activity.getIntent())) {
			driver.initDriver(activity.getApplicationContext());
			// The session is skipped only when the activity is single-instance and has already
			// been visited.
			if (!driver.isSingleInstance(activity)
					|| !driver.isActivityVisited(activity)) {
				System.out
						.println("ActivityRecorder: after onCreate() calling startSession on activity: "
								+ activity);
				if (!driver.isStaleSession(activity, activity.getIntent())) {
					if (!driver.isSessionStarted()) {
						driver.startSession(activity);
					}
				}
			}
		}
	}
}
