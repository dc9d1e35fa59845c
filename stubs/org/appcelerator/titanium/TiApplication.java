// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;

import java.lang.ref.WeakReference;

/**
 * The Titanium application: keeps its instance, its app info and the current activity.
 */
public class TiApplication extends Application
{
	public static final String DEPLOY_TYPE_PRODUCTION = "production";

	private static TiApplication instance;

	protected ITiAppInfo appInfo;
	private WeakReference<Activity> currentActivity = new WeakReference<Activity>(null);

	public static TiApplication getInstance()
	{
		return instance;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	public ITiAppInfo getAppInfo()
	{
		return appInfo;
	}

	/**
	 * Host lifecycle hook, run once appInfo is set; nothing to do here.
	 */
	public void postAppInfo()
	{
	}

	/**
	 * Host lifecycle hook, run at the end of the app's onCreate; nothing to do here.
	 */
	public void postOnCreate()
	{
	}

	/**
	 * Called by the root activity when it is created.
	 */
	public void verifyCustomModules(TiRootActivity rootActivity)
	{
	}

	public Activity getCurrentActivity()
	{
		return currentActivity.get();
	}

	public void setCurrentActivity(Activity activity)
	{
		currentActivity = new WeakReference<Activity>(activity);
	}
}
