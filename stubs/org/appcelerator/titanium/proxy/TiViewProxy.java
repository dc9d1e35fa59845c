// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.titanium.proxy;

import android.app.Activity;

import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.view.TiUIView;

/**
 * A proxy that has a native view.
 */
public abstract class TiViewProxy extends KrollProxy
{
	/**
	 * The app's current activity, or null without a running TiApplication.
	 */
	public Activity getActivity()
	{
		TiApplication app = TiApplication.getInstance();
		return app != null ? app.getCurrentActivity() : null;
	}

	public abstract TiUIView createView(Activity activity);
}
