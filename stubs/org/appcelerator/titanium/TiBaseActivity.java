// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.titanium;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.FrameLayout;

import org.appcelerator.kroll.KrollDict;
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

	/**
	 * The result of the storage permission request (code 101) goes to the kept callback, with
	 * success true when every permission was granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 101 && cameraPermissionCallback != null) {
			boolean granted = grantResults.length > 0;
			for (int result : grantResults) {
				granted &= result == PackageManager.PERMISSION_GRANTED;
			}
			KrollDict response = new KrollDict();
			response.put("success", granted);
			cameraPermissionCallback.callAsync(cameraCallbackContext, response);
		}
	}

	private void setAsCurrentActivity()
	{
		Application app = getApplication();
		if (app instanceof TiApplication) {
			((TiApplication) app).setCurrentActivity(this);
		}
	}
}
