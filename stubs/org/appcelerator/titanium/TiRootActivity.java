// Stand-in for the Titanium SDK (not the real one): only the members this project calls.
package org.appcelerator.titanium;

/**
 * The app's first activity. The JS engine is not rebuilt, so it shows an empty FrameLayout
 * (set up in TiBaseActivity.onCreate, the one onCreate of the stand-in activities).
 */
public class TiRootActivity extends TiBaseActivity
{
}
