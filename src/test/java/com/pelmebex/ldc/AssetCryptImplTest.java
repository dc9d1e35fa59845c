/*
 * Checks, under Robolectric, that reads through KrollAssetHelper give each listed asset's text at
 * its expected length and null for an unlisted path.
 */
package com.pelmebex.ldc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.appcelerator.kroll.util.KrollAssetHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetCryptImplTest {

	@Test
	public void listedPathGivesItsSliceAndUnlistedPathNull() {
		// LdcApplication installed the AssetCrypt: reads go through the runtime's asset helper.
		assertEquals(4160, KrollAssetHelper.readAsset("app.js").length());
		assertEquals(1184, KrollAssetHelper.readAsset("_app_props_.json").length());
		// Paths must match a listed name exactly; the leading slash matches none, so null comes
		// back.
		assertNull(KrollAssetHelper.readAsset("/app.js"));
	}
}
