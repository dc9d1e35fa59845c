/*
 * Bootstrap entry the V8 runtime invokes for this module, handing off directly to a native method.
 */
package com.ixtalix.androidpermissions;

import org.appcelerator.kroll.KrollExternalModule;

public class AndroidpermissionsBootstrap implements KrollExternalModule
{
	@Override
	public void bootstrap()
	{
		nativeBootstrap();
	}
	private native void nativeBootstrap();
}
