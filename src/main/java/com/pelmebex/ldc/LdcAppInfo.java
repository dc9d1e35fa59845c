/*
 * Fixed app metadata handed to the Titanium runtime; LdcApplication.onCreate creates it and
 * assigns it to appInfo. Each getter returns a constant, so changing the deploy type, id, name or
 * version means editing this class.
 */
package com.pelmebex.ldc;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class LdcAppInfo implements ITiAppInfo
{
	@SuppressWarnings("unused")
	private static final String LCAT = "AppInfo";
	
	/**
	 * The application is accepted but not stored.
	 */
	public LdcAppInfo(TiApplication app)
	{
	}

	public String getDeployType() {
		return "production";
	}

	public String getId() {
		return "com.pelmebex.ldc";
	}

	public String getName() {
		return "LDC";
	}

	public String getVersion() {
		return "1.1.6";
	}

	public String getPublisher() {
		return "jordan";
	}

	public String getUrl() {
		return "http://";
	}

	public String getCopyright() {
		return "2015 by jordan";
	}

	public String getDescription() {
		return "undefined";
	}

	public String getIcon() {
		return "appicon.png";
	}

	public boolean isAnalyticsEnabled() {
		return true;
	}

	public String getGUID() {
		return "00000000-0000-0000-0000-000000000000";
	}

	public boolean isFullscreen() {
		return false;
	}

	/**
	 * Returns an empty string, not null, for the build type.
	 */
	public String getBuildType() {
		return "";
	}
}
