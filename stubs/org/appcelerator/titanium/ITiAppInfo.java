// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.titanium;

/**
 * The app's details as the runtime reads them.
 */
public interface ITiAppInfo
{
	String getDeployType();
	String getId();
	String getName();
	String getVersion();
	String getPublisher();
	String getUrl();
	String getCopyright();
	String getDescription();
	String getIcon();
	boolean isAnalyticsEnabled();
	String getGUID();
	boolean isFullscreen();
	String getBuildType();
}
