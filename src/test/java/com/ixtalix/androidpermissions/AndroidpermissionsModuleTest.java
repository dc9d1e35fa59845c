/*
 * Checks the module's storage-permission request against Robolectric's shadow activity and against
 * the static callback fields on TiBaseActivity, and checks that the example proxy's view follows
 * its "layout" property. The module is given no activity; the requests are read from the activity
 * that buildActivity has just set up. TiBaseActivity's static cameraCallbackContext and
 * cameraPermissionCallback outlive a test, so the permission tests null the context before making
 * a module.
 */
package com.ixtalix.androidpermissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.pelmebex.ldc.LdcActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollFunction;
import org.appcelerator.kroll.KrollObject;
import org.appcelerator.titanium.TiBaseActivity;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiCompositeLayout.LayoutArrangement;
import org.appcelerator.titanium.view.TiUIView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidpermissionsModuleTest {

	/**
	 * A callback that does nothing, used where only its identity is checked.
	 */
	private static KrollFunction callback() {
		return new KrollFunction() {
			public Object call(KrollObject krollObject, Object[] args) {
				return null;
			}

			public void callAsync(KrollObject krollObject, HashMap args) {
			}
		};
	}

	@Test
	public void storagePermissionIsRequestedOnlyWhenNotHeld() {
		Activity activity = Robolectric.buildActivity(LdcActivity.class).setup().get();
		// Cleared so that the assertion below sees the value this module stores.
		TiBaseActivity.cameraCallbackContext = null;
		AndroidpermissionsModule module = new AndroidpermissionsModule();
		KrollFunction first = callback();
		module.requestStoragePermissions(first);
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Storage is requested under code 101, with just that one permission.
		assertEquals(101, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
		// The callback and the module's KrollObject are kept on TiBaseActivity, where the
		// permission result will find them.
		assertSame(first, TiBaseActivity.cameraPermissionCallback);
		assertSame(module.getKrollObject(), TiBaseActivity.cameraCallbackContext);
		// Once granted, no request is made, the kept callback stays and the new one hears success.
		shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final List<Object> successes = new ArrayList<Object>();
		module.requestStoragePermissions(new KrollFunction() {
			public Object call(KrollObject krollObject, Object[] args) {
				return null;
			}

			public void callAsync(KrollObject krollObject, HashMap args) {
				successes.add(args.get("success"));
			}
		});
		// The same request object means none was made after the grant.
		assertSame(request, shadowOf(activity).getLastRequestedPermission());
		assertSame(first, TiBaseActivity.cameraPermissionCallback);
		// The new callback is answered at once with success true, while the stored callback is
		// left untouched.
		assertEquals(List.of(true), successes);
	}

	@Test
	public void aGrantOrADenialReachesTheCallback() {
		TiBaseActivity.cameraCallbackContext = null;
		AndroidpermissionsModule module = new AndroidpermissionsModule();
		final List<Object> successes = new ArrayList<Object>();
		KrollFunction callback = new KrollFunction() {
			public Object call(KrollObject krollObject, Object[] args) {
				return null;
			}

			public void callAsync(KrollObject krollObject, HashMap args) {
				// The result is delivered with the module's own KrollObject as the context.
				assertSame(module.getKrollObject(), krollObject);
				successes.add(args.get("success"));
			}
		};
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		for (int result : new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}) {
			// an activity of its own for each request, as the system answers one request at a time
			Activity activity = Robolectric.buildActivity(LdcActivity.class).setup().get();
			module.requestStoragePermissions(callback);
			// Answers with the code the module used, so the result is passed to the stored
			// callback.
			activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, storage, new int[] {result});
		}
		// The grant yields true and the denial false, in that order.
		assertEquals(List.of(true, false), successes);
	}

	@Test
	public void exampleProxyViewFollowsItsLayoutProperty() {
		// An activity is set up before the proxies are made.
		Robolectric.buildActivity(LdcActivity.class).setup();
		List<LayoutArrangement> arrangements = new ArrayList<LayoutArrangement>();
		// Matching is case-sensitive: "Vertical" falls back to DEFAULT, as does a missing layout
		// key.
		for (String layout : new String[] {"vertical", "horizontal", "Vertical", null}) {
			ExampleProxy proxy = new ExampleProxy();
			KrollDict options = new KrollDict();
			if (layout != null) {
				options.put("layout", layout);
				options.put("message", layout);
			}
			proxy.handleCreationDict(options);
			TiUIView view = proxy.createView(proxy.getActivity());
			arrangements.add(((TiCompositeLayout) view.getNativeView()).getLayoutArrangement());
			// Every view fills its parent in both directions, whatever its layout.
			assertTrue(view.getLayoutParams().autoFillsWidth && view.getLayoutParams().autoFillsHeight);
		}
		assertEquals(List.of(LayoutArrangement.VERTICAL, LayoutArrangement.HORIZONTAL, LayoutArrangement.DEFAULT,
				LayoutArrangement.DEFAULT), arrangements);
		// Only a creation message is logged.
		assertEquals(3, ShadowLog.getLogsForTag("ExampleProxy").size());
	}
}
