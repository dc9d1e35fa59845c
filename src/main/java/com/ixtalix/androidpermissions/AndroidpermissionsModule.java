/*
 * A script-facing module whose one real feature asks for permission to write to external storage.
 * The other members are logging stubs with fixed return values. requestStoragePermissions checks
 * hasStoragePermission first, then either reports success at once or starts the platform request.
 * When it starts the request, it leaves the callback and its context in shared static fields of
 * TiBaseActivity.
 */
package com.ixtalix.androidpermissions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.annotations.Kroll;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.common.TiConfig;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiBaseActivity;

@Kroll.module

public class AndroidpermissionsModule extends KrollModule
{

	// Standard Debugging variables
	private static final String LCAT = "AndroidpermissionsModule";
	private static final boolean DBG = TiConfig.LOGD;

	/**
	 * Called from LdcApplication.onCreate at startup; it only logs.
	 */
	public static void onAppCreate(TiApplication app)
	{
		// put module init code that needs to run when the application is created
		Log.d(LCAT, "inside onAppCreate");
	}

	// Methods
	@Kroll.method
	public String example()
	{
		Log.d(LCAT, "example called");
		return "hello world";
	}

	// Properties
	@Kroll.getProperty
	public String getExampleProp()
	{
		Log.d(LCAT, "get example property");
		return "hello world";
	}

	@Kroll.setProperty
	public void setExampleProp(String value)
	{
		Log.d(LCAT, "set example property: " + value);
	}

	private boolean hasStoragePermission()
	{
		// Below API 23 permissions are granted at install time, so this returns true without the
		// current activity ever being touched, because the || short-circuits.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || TiApplication.getInstance().getCurrentActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	@Kroll.method
	public void requestStoragePermissions(@Kroll.argument(optional = true) KrollFunction pluginResult)
	{
		// When the permission is already held, no request is made and pluginResult hears success.
		if (!hasStoragePermission()) {
			// Only fills an empty context, so a context set earlier by another caller is kept.
			if (TiBaseActivity.cameraCallbackContext == null) {
				TiBaseActivity.cameraCallbackContext = getKrollObject();
			}
			// Overwritten on every request, so a second call made before the first result arrives
			// replaces the earlier callback; a null callback is stored too.
			TiBaseActivity.cameraPermissionCallback = pluginResult;
			String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
			// The request is asynchronous with request code 101, so this method returns before the
			// user answers.
			TiApplication.getInstance().getCurrentActivity().requestPermissions(permissions, 101);
		} else if (pluginResult != null) {
			KrollDict response = new KrollDict();
			response.put("success", true);
			pluginResult.callAsync(getKrollObject(), response);
		}
	}

}
