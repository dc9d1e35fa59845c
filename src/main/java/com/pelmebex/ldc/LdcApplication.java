/*
 * Application startup for the app. After base setup it installs the app metadata and an asset
 * crypt implementation. It then builds a V8 runtime with bootstrap classes for modules that have
 * native bindings, and starts the Kroll runtime with it. Only after the runtime exists are module
 * startup hooks run and descriptive metadata registered, one module at a time.
 */
package com.pelmebex.ldc;

import com.alcoapps.imageutility.ImageutilityBootstrap;
import com.alcoapps.imageutility.ImageutilityModule;
import com.appcelerator.apm.CrittercismBootstrap;
import com.crittercism.ti.CrittercismModule;
import com.ixtalix.androidpermissions.AndroidpermissionsBootstrap;
import com.ixtalix.androidpermissions.AndroidpermissionsModule;

import dk.napp.androidscroll.AndroidscrollBootstrap;
import dk.napp.androidscroll.AndroidscrollModule;

import fh.imagefactory.ImagefactoryBootstrap;
import fh.imagefactory.ImagefactoryModule;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

import ti.barcode.BarcodeBootstrap;
import ti.compression.CompressionBootstrap;
import ti.ga.TigaBootstrap;
import ti.ga.TigaModule;
import ti.imagefactory.ImageFactoryBootstrap;
import ti.map.MapBootstrap;

public final class LdcApplication extends TiApplication
{
	private static final String TAG = "LdcApplication";

	@Override
	public void onCreate() {
		// Base TiApplication setup must come before the steps below, which all use this instance.
		super.onCreate();

		// Assigned before postAppInfo so the metadata already exists when that call runs.
		appInfo = new LdcAppInfo(this);

		postAppInfo();

		// Installed on the asset helper before the runtime is created and started.
		KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());

		// Each external module has to be added to this runtime before it is passed to
		// KrollRuntime.init below.
		V8Runtime v8runtime = new V8Runtime();

		// Special case modules that have bindings that require manual bootstrapping
		v8runtime.addExternalModule("com.appcelerator.apm", CrittercismBootstrap.class);
// The keys are the same module ids used in the metadata entries further down.
v8runtime.addExternalModule("ti.barcode", BarcodeBootstrap.class);
v8runtime.addExternalModule("dk.napp.androidscroll", AndroidscrollBootstrap.class);
v8runtime.addExternalModule("ti.imagefactory", ImageFactoryBootstrap.class);
v8runtime.addExternalModule("fh.imagefactory", ImagefactoryBootstrap.class);
v8runtime.addExternalModule("ti.compression", CompressionBootstrap.class);
v8runtime.addExternalModule("com.alcoapps.imageutility", ImageutilityBootstrap.class);
v8runtime.addExternalModule("ti.map", MapBootstrap.class);
v8runtime.addExternalModule("com.ixtalix.androidpermissions", AndroidpermissionsBootstrap.class);
v8runtime.addExternalModule("ti.ga", TigaBootstrap.class);

		// Starts the Kroll runtime on the configured V8 instance; postOnCreate then finishes the
		// base application start.
		KrollRuntime.init(this, v8runtime);

		postOnCreate();

		// Module initialisation

		CrittercismModule.onAppCreate(this);

		// Module metadata
KrollModule.addCustomModuleInfo(new KrollModuleInfo("crittercism", 
"com.appcelerator.apm", 
"ec36d909-befa-4ca1-b518-1e3f152ead61", 
"1.1.5", 
"App Crash Reporting", 
"Crittercism", 
"", 
"Copyright (c) 2013 by Crittercism"));

// Modules with no onAppCreate hook, like this one, only get their metadata registered.
KrollModule.addCustomModuleInfo(new KrollModuleInfo("barcode", 
"ti.barcode", 
"fe2e658e-0eaf-44a6-b6d1-c074d6b986a3", 
"2.3.5", 
"Lets you process 1D/2D barcodes.", 
"Chris Miller & Pat Jones", 
"Apache License, Version 2.0", 
"Copyright (c) 2010-2013 by Appcelerator, Inc."));

// Each module's onAppCreate hook is called right before its metadata entry is added.
AndroidscrollModule.onAppCreate(this);
KrollModule.addCustomModuleInfo(new KrollModuleInfo("androidscroll", 
"dk.napp.androidscroll", 
"c95e70ee-0209-4b34-9e5d-b65eb06fb1c8", 
"1.0.1", 
"This implementation enables Android to scroll a view in vertically and horizontally, (2D).", 
"Lee Harris", 
"MIT license", 
"Copyright (c) 2004-2012 by Napp CMS"));

KrollModule.addCustomModuleInfo(new KrollModuleInfo("imagefactory", 
"ti.imagefactory", 
"0aab25d7-0486-40ab-94a3-ed4f9a293414", 
"2.2.2", 
"Image Factory", 
"Pat Jones", 
"Apache License, Version 2.0", 
"Copyright (c) 2013 by Appcelerator,  Inc."));

// fh.imagefactory and ti.imagefactory are separate modules, each with its own bootstrap class and
// metadata.
ImagefactoryModule.onAppCreate(this);
KrollModule.addCustomModuleInfo(new KrollModuleInfo("fhimagefactory", 
"fh.imagefactory", 
"eea6f1c5-368d-4684-978a-22209612e983", 
"1.1", 
"My module", 
"Dana Brooks", 
"Specify your license", 
"Freshheads"));

KrollModule.addCustomModuleInfo(new KrollModuleInfo("compression", 
"ti.compression", 
"c129f5f7-ace8-4cca-be47-b226f8b29f78", 
"2.0.4", 
"Lets you zip and unzip files.", 
"Jamie Clark", 
"Apache License, Version 2.0", 
"Copyright (c) 2010-2013 by Appcelerator, Inc."));

ImageutilityModule.onAppCreate(this);
KrollModule.addCustomModuleInfo(new KrollModuleInfo("imageutility", 
"com.alcoapps.imageutility", 
"e4f00f2c-8b61-4deb-87ba-7050f86aa022", 
"1.0", 
"My module", 
"Robin Gray", 
"Specify your license", 
"Copyright (c) 2014 by Your Company"));

KrollModule.addCustomModuleInfo(new KrollModuleInfo("map", 
"ti.map", 
"f0d8fd44-86d2-4730-b67d-bd454577aeee", 
"2.3.10", 
"External version of Map module to support new Google Map v2 sdk", 
"Kim Nolan", 
"Apache Public License v2", 
"Copyright (c) 2013-2016 by Appcelerator, Inc."));

// Per AndroidpermissionsModule, this hook only logs.
AndroidpermissionsModule.onAppCreate(this);
KrollModule.addCustomModuleInfo(new KrollModuleInfo("androidpermissions", 
"com.ixtalix.androidpermissions", 
"757cdc93-e317-4a30-90c2-348549c026f2", 
"1.0.0", 
"It manages Marshmallow device permissions.", 
"Taylor Reed", 
"Specify your license", 
"Sample Apps Inc."));

// This is the last module registered; its hook, like the others, runs in line inside onCreate.
TigaModule.onAppCreate(this);
KrollModule.addCustomModuleInfo(new KrollModuleInfo("tiga", 
"ti.ga", 
"e0babc76-21f5-4fbf-8581-ae0b00235068", 
"2.0.0", 
"tiga", 
"Sam Carter (samdev)", 
"Apache 2", 
"Copyright (c) 2014 by Sam Carter (samdev)"));

	}

	/**
	 * An empty override, so no custom-module check is done for the root activity here.
	 */
	@Override
	public void verifyCustomModules(TiRootActivity rootActivity) {
	}
}
