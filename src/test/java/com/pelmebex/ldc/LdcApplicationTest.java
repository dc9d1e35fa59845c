/*
 * Starts the app under Robolectric and checks that the runtime and KrollModule hold the same ten
 * module ids, that one module's metadata carries its version, and that LdcActivity launches
 * resumed as the app's current activity.
 */
package com.pelmebex.ldc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LdcApplicationTest {

	@Test
	public void appRegistersItsModulesAndItsActivityResumes() {
		// Each of the ten external modules is registered with its metadata under the same id.
		V8Runtime runtime = (V8Runtime) KrollRuntime.getInstance();
		HashSet<String> ids = new HashSet<String>(Arrays.asList("com.appcelerator.apm", "ti.barcode",
				"dk.napp.androidscroll", "ti.imagefactory", "fh.imagefactory", "ti.compression",
				"com.alcoapps.imageutility", "ti.map", "com.ixtalix.androidpermissions", "ti.ga"));
		// Comparing with a HashSet ignores the insertion order the maps keep, so only the ids
		// themselves must match.
		assertEquals(ids, runtime.getExternalModules().keySet());
		assertEquals(ids, KrollModule.getCustomModuleInfos().keySet());
		assertEquals("1.0.0", KrollModule.getCustomModuleInfos().get("com.ixtalix.androidpermissions").getVersion());
		LdcActivity activity = Robolectric.buildActivity(LdcActivity.class).setup().get();
		assertTrue(activity.isResumed());
		// TiBaseActivity makes itself current in onCreate and again in onResume; assertSame checks
		// that the same object is held.
		assertSame(activity, TiApplication.getInstance().getCurrentActivity());
	}
}
