// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;

/**
 * Base of Titanium's activities: makes itself the app's current activity.
 */
public class TiBaseActivity extends Activity
{
	public static KrollObject cameraCallbackContext;
	public static KrollFunction cameraPermissionCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setAsCurrentActivity();
		setContentView(new FrameLayout(this));
		if (this instanceof TiRootActivity) {
			((TiApplication) getApplication()).verifyCustomModules((TiRootActivity) this);
		}
	}

	/**
	 * A new intent becomes the activity's intent.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		setAsCurrentActivity();
	}

	private void setAsCurrentActivity()
	{
		Application app = getApplication();
		if (app instanceof TiApplication) {
			((TiApplication) app).setCurrentActivity(this);
		}
	}
}
