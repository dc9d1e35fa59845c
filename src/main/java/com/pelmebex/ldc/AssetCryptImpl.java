/*
 * Supplies bundled script and JSON asset text to Titanium's KrollAssetHelper through its
 * AssetCrypt interface. A static table maps each asset path to an offset and a length in one byte
 * array, which is built at class load from a string of ISO-8859-1 characters. readAsset looks the
 * path up, passes the whole array plus that offset and length to a public filterDataInRange method
 * on TiVerify, found by reflection, and turns the returned bytes into a String. Both static fields
 * are built once when the class initializes and are not changed afterwards, so calls share no
 * mutable state. In production deploys, every readAsset call first ends the process if a debugger
 * is attached.
 */
package com.pelmebex.ldc;

import android.os.Debug;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;

public class AssetCryptImpl
	implements KrollAssetHelper.AssetCrypt
{
	/**
	 * ISO-8859-1 maps each char from U+0000 to U+00FF to exactly one byte, so char index i of the
	 * source string becomes byte index i here, and that is the unit the Range offsets count in.
	 * Charset.encode replaces unmappable chars with a single replacement byte, so the
	 * one-byte-per-char count holds either way.
	 */
	private static final byte assetsBytes[] = Charset.forName("ISO-8859-1").encode(initAssetsBytes()).array();
	/**
	 * Static initializers run in textual order, so assetsBytes is built before this table, though
	 * neither reads the other. Both exist before any instance can call readAsset, because creating
	 * an instance forces class initialization.
	 */
	private static final Map<String, Range> assets = initAssets();

	/**
	 * Immutable-in-practice slice descriptor: offset is the first byte index in assetsBytes and
	 * length is the byte count handed to filterDataInRange. The fields are only written by the
	 * constructor.
	 */
	private static class Range
	{
		int offset;
		int length;
		public Range(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}
	}

	private static Map<String, Range> initAssets()
	{
		// The ranges are laid out back to back with no gaps or overlaps, so each offset equals the
		// previous offset plus the previous length. For example, the first entry ends at 0 + 128 =
		// 128, which is where the second entry starts; adding or resizing an entry means shifting
		// every later offset.
		Map<String, Range> assets = new HashMap<String, Range>();


		// Keys are exact relative paths with no leading slash. Lookup does no normalization, so
		// "/app.js" or a differently cased name misses and readAsset returns null.
		assets.put("alloy/CFG.js", new Range(0, 128));
		assets.put("alloy/moment.js", new Range(128, 28656));
		assets.put("app.js", new Range(28784, 4160));
		assets.put("Analytics.js", new Range(32944, 496));
		assets.put("NativeSharing/AndroidSharing.js", new Range(33440, 976));
		assets.put("alloy/backbone.js", new Range(34416, 16416));
		assets.put("alloy/constants.js", new Range(50832, 5824));
		assets.put("alloy/controllers/BaseController.js", new Range(56656, 2400));
		assets.put("alloy/controllers/FAQs/FAQs.js", new Range(59056, 2288));
		assets.put("alloy/controllers/FAQs/FAQsDetail.js", new Range(61344, 2848));
		assets.put("alloy/controllers/FAQs/FAQsRow.js", new Range(64192, 1344));
		assets.put("alloy/controllers/buildIdeas/buildIdeas.js", new Range(65536, 2208));
		assets.put("alloy/controllers/buildIdeas/row.js", new Range(67744, 4512));
		assets.put("alloy/controllers/byAge/byAge.js", new Range(72256, 3072));
		assets.put("alloy/controllers/byAge/byAgeDetails.js", new Range(75328, 3280));
		assets.put("alloy/controllers/coolCreations/coolCreationsCameraOverlay.js", new Range(78608, 6720));
		assets.put("alloy/controllers/coolCreations/coolCreationsList.js", new Range(85328, 2752));
		assets.put("alloy/controllers/coolCreations/coolCreationsLogo.js", new Range(88080, 4352));
		assets.put("alloy/controllers/coolCreations/coolCreationsOverlayView.js", new Range(92432, 3472));
		assets.put("alloy/controllers/coolCreations/modalWindow.js", new Range(95904, 2288));
		assets.put("alloy/controllers/coolCreations/row.js", new Range(98192, 5584));
		assets.put("alloy/controllers/creativeChallenges/creativeChallenges.js", new Range(103776, 2464));
		assets.put("alloy/controllers/creativeChallenges/creativeChallengesDetails.js", new Range(106240, 3168));
		assets.put("alloy/controllers/creativeChallenges/creativeChallengesRow.js", new Range(109408, 1360));
		assets.put("alloy/controllers/creativeCrew/creativeCrew.js", new Range(110768, 2368));
		assets.put("alloy/controllers/creativeCrew/creativeCrewDetails.js", new Range(113136, 3776));
		assets.put("alloy/controllers/creativeCrew/creativeCrewRow.js", new Range(116912, 2064));
		assets.put("alloy/controllers/dontForget/dontForget.js", new Range(118976, 2400));
		assets.put("alloy/controllers/dontForget/dontForgetDetail.js", new Range(121376, 3088));
		assets.put("alloy/controllers/dontForget/dontForgetRow.js", new Range(124464, 1344));
		assets.put("alloy/controllers/events/emptyRow.js", new Range(125808, 944));
		assets.put("alloy/controllers/events/eventsDetail.js", new Range(126752, 2896));
		assets.put("alloy/controllers/events/eventsDetailModal.js", new Range(129648, 3232));
		assets.put("alloy/controllers/events/eventsListView.js", new Range(132880, 2512));
		assets.put("alloy/controllers/events/eventsRow.js", new Range(135392, 1600));
		assets.put("alloy/controllers/funFacts/funFacts.js", new Range(136992, 3968));
		assets.put("alloy/controllers/gettingHere/gettingHere.js", new Range(140960, 3152));
		assets.put("alloy/controllers/home.js", new Range(144112, 7696));
		assets.put("alloy/controllers/homeScreen/duringMyVisit.js", new Range(151808, 3872));
		assets.put("alloy/controllers/homeScreen/fun.js", new Range(155680, 3808));
		assets.put("alloy/controllers/homeScreen/home6buttons.js", new Range(159488, 7536));
		assets.put("alloy/controllers/homeScreen/planMyVisit.js", new Range(167024, 4176));
		assets.put("alloy/controllers/homeScreen/untilNextTime.js", new Range(171200, 4496));
		assets.put("alloy/controllers/index.js", new Range(175696, 1200));
		assets.put("alloy/controllers/legoFun/legoFun.js", new Range(176896, 2160));
		assets.put("alloy/controllers/legoFun/row.js", new Range(179056, 4480));
		assets.put("alloy/controllers/map/map.js", new Range(183536, 8352));
		assets.put("alloy/controllers/map/mapLocationDetail.js", new Range(191888, 3232));
		assets.put("alloy/controllers/mapPoints/mapPoints.js", new Range(195120, 2304));
		assets.put("alloy/controllers/meetBertieAndBonnie/meetBertieAndBonnie.js", new Range(197424, 4672));
		assets.put("alloy/controllers/meetOurModelBuilder/meetOurModelBuilderDetail.js", new Range(202096, 3808));
		assets.put("alloy/controllers/meetOurModelBuilder/meetOurModelBuilderList.js", new Range(205904, 2496));
		assets.put("alloy/controllers/meetOurModelBuilder/meetOurModelBuilderRow.js", new Range(208400, 2096));
		assets.put("alloy/controllers/minifigureTrading/minifigureTrading.js", new Range(210496, 2560));
		assets.put("alloy/controllers/modelBuilderGallery/modalWindow.js", new Range(213056, 2304));
		assets.put("alloy/controllers/modelBuilderGallery/modelBuilderGallery.js", new Range(215360, 2816));
		assets.put("alloy/controllers/modelBuilderGallery/row.js", new Range(218176, 4464));
		assets.put("alloy/controllers/navBar.js", new Range(222640, 2400));
		assets.put("alloy/controllers/photoBooth/photoBoothCameraOverlay.js", new Range(225040, 5520));
		assets.put("alloy/controllers/photoBooth/photoBoothLogo.js", new Range(230560, 4208));
		assets.put("alloy/controllers/photoBooth/photoBoothOverlayView.js", new Range(234768, 3344));
		assets.put("alloy/controllers/playHabits/playHabitsAgeSelect.js", new Range(238112, 4432));
		assets.put("alloy/controllers/playHabits/playHabitsDetails.js", new Range(242544, 3216));
		assets.put("alloy/controllers/postCard/postCard.js", new Range(245760, 10256));
		assets.put("alloy/controllers/promotionsBanner/promotionsBanner.js", new Range(256016, 1840));
		assets.put("alloy/controllers/scavengerHunt/scavengerHuntDetail.js", new Range(257856, 6576));
		assets.put("alloy/controllers/scavengerHunt/scavengerHuntIntro.js", new Range(264432, 3152));
		assets.put("alloy/controllers/scavengerHunt/scavengerHuntList.js", new Range(267584, 4160));
		assets.put("alloy/controllers/scavengerHunt/scavengerHuntRow.js", new Range(271744, 1792));
		assets.put("alloy/controllers/scavengerHunt/scavengerHuntScan.js", new Range(273536, 5024));
		assets.put("alloy/controllers/sitePicker/picker.js", new Range(278560, 2480));
		assets.put("alloy/controllers/sitePicker/sitePicker.js", new Range(281040, 5760));
		assets.put("alloy/controllers/tabBar.js", new Range(286800, 4608));
		assets.put("alloy/controllers/untilNextTime/minifigureTrading.js", new Range(291408, 6304));
		assets.put("alloy/controllers/untilNextTime/minifigureTradingRow.js", new Range(297712, 2128));
		assets.put("alloy/styles/FAQs/FAQs.js", new Range(299840, 6736));
		assets.put("alloy/styles/FAQs/FAQsDetail.js", new Range(306576, 6800));
		assets.put("alloy/styles/FAQs/FAQsRow.js", new Range(313376, 6800));
		assets.put("alloy/styles/buildIdeas/buildIdeas.js", new Range(320176, 6736));
		assets.put("alloy/styles/buildIdeas/row.js", new Range(326912, 7472));
		assets.put("alloy/styles/byAge/byAge.js", new Range(334384, 7232));
		assets.put("alloy/styles/byAge/byAgeDetails.js", new Range(341616, 7696));
		assets.put("alloy/styles/coolCreations/coolCreationsCameraOverlay.js", new Range(349312, 7120));
		assets.put("alloy/styles/coolCreations/coolCreationsList.js", new Range(356432, 6736));
		assets.put("alloy/styles/coolCreations/coolCreationsLogo.js", new Range(363168, 7536));
		assets.put("alloy/styles/coolCreations/coolCreationsOverlayView.js", new Range(370704, 7648));
		assets.put("alloy/styles/coolCreations/modalWindow.js", new Range(378352, 7184));
		assets.put("alloy/styles/coolCreations/row.js", new Range(385536, 7760));
		assets.put("alloy/styles/creativeChallenges/creativeChallenges.js", new Range(393296, 7088));
		assets.put("alloy/styles/creativeChallenges/creativeChallengesDetails.js", new Range(400384, 6848));
		assets.put("alloy/styles/creativeChallenges/creativeChallengesRow.js", new Range(407232, 6800));
		assets.put("alloy/styles/creativeCrew/creativeCrew.js", new Range(414032, 7088));
		assets.put("alloy/styles/creativeCrew/creativeCrewDetails.js", new Range(421120, 6848));
		assets.put("alloy/styles/creativeCrew/creativeCrewRow.js", new Range(427968, 6800));
		assets.put("alloy/styles/dontForget/dontForget.js", new Range(434768, 6832));
		assets.put("alloy/styles/dontForget/dontForgetDetail.js", new Range(441600, 6832));
		assets.put("alloy/styles/dontForget/dontForgetRow.js", new Range(448432, 6800));
		assets.put("alloy/styles/events/emptyRow.js", new Range(455232, 6800));
		assets.put("alloy/styles/events/eventsDetail.js", new Range(462032, 6832));
		assets.put("alloy/styles/events/eventsDetailModal.js", new Range(468864, 7200));
		assets.put("alloy/styles/events/eventsListView.js", new Range(476064, 7392));
		assets.put("alloy/styles/events/eventsRow.js", new Range(483456, 6800));
		assets.put("alloy/styles/funFacts/funFacts.js", new Range(490256, 7504));
		assets.put("alloy/styles/gettingHere/gettingHere.js", new Range(497760, 7264));
		assets.put("alloy/styles/home.js", new Range(505024, 8096));
		assets.put("alloy/styles/homeScreen/duringMyVisit.js", new Range(513120, 7264));
		assets.put("alloy/styles/homeScreen/fun.js", new Range(520384, 7264));
		assets.put("alloy/styles/homeScreen/home6buttons.js", new Range(527648, 7088));
		assets.put("alloy/styles/homeScreen/planMyVisit.js", new Range(534736, 7264));
		assets.put("alloy/styles/homeScreen/untilNextTime.js", new Range(542000, 7264));
		assets.put("alloy/styles/index.js", new Range(549264, 6912));
		assets.put("alloy/styles/legoFun/legoFun.js", new Range(556176, 6736));
		assets.put("alloy/styles/legoFun/row.js", new Range(562912, 7472));
		assets.put("alloy/styles/map/map.js", new Range(570384, 7680));
		assets.put("alloy/styles/map/mapLocationDetail.js", new Range(578064, 6800));
		assets.put("alloy/styles/mapPoints/mapPoints.js", new Range(584864, 7152));
		assets.put("alloy/styles/meetBertieAndBonnie/meetBertieAndBonnie.js", new Range(592016, 7360));
		assets.put("alloy/styles/meetOurModelBuilder/meetOurModelBuilderDetail.js", new Range(599376, 6736));
		assets.put("alloy/styles/meetOurModelBuilder/meetOurModelBuilderList.js", new Range(606112, 6736));
		assets.put("alloy/styles/meetOurModelBuilder/meetOurModelBuilderRow.js", new Range(612848, 6800));
		assets.put("alloy/styles/minifigureTrading/minifigureTrading.js", new Range(619648, 7536));
		assets.put("alloy/styles/modelBuilderGallery/modalWindow.js", new Range(627184, 7200));
		assets.put("alloy/styles/modelBuilderGallery/modelBuilderGallery.js", new Range(634384, 6736));
		assets.put("alloy/styles/modelBuilderGallery/row.js", new Range(641120, 7504));
		assets.put("alloy/styles/navBar.js", new Range(648624, 8080));
		assets.put("alloy/styles/photoBooth/photoBoothCameraOverlay.js", new Range(656704, 7120));
		assets.put("alloy/styles/photoBooth/photoBoothLogo.js", new Range(663824, 7504));
		assets.put("alloy/styles/photoBooth/photoBoothOverlayView.js", new Range(671328, 7648));
		assets.put("alloy/styles/playHabits/playHabitsAgeSelect.js", new Range(678976, 7216));
		assets.put("alloy/styles/playHabits/playHabitsDetails.js", new Range(686192, 7664));
		assets.put("alloy/styles/postCard/postCard.js", new Range(693856, 6832));
		assets.put("alloy/styles/promotionsBanner/promotionsBanner.js", new Range(700688, 7104));
		assets.put("alloy/styles/scavengerHunt/scavengerHuntDetail.js", new Range(707792, 7136));
		assets.put("alloy/styles/scavengerHunt/scavengerHuntIntro.js", new Range(714928, 6800));
		assets.put("alloy/styles/scavengerHunt/scavengerHuntList.js", new Range(721728, 6800));
		assets.put("alloy/styles/scavengerHunt/scavengerHuntRow.js", new Range(728528, 6800));
		assets.put("alloy/styles/scavengerHunt/scavengerHuntScan.js", new Range(735328, 6800));
		assets.put("alloy/styles/sitePicker/picker.js", new Range(742128, 7344));
		assets.put("alloy/styles/sitePicker/sitePicker.js", new Range(749472, 8016));
		assets.put("alloy/styles/tabBar.js", new Range(757488, 7952));
		assets.put("alloy/styles/untilNextTime/minifigureTrading.js", new Range(765440, 7712));
		assets.put("alloy/styles/untilNextTime/minifigureTradingRow.js", new Range(773152, 7392));
		assets.put("alloy/sync/localStorage.js", new Range(780544, 1104));
		assets.put("alloy/sync/properties.js", new Range(781648, 1136));
		assets.put("alloy/sync/sql.js", new Range(782784, 7312));
		assets.put("alloy/underscore.js", new Range(790096, 14432));
		assets.put("alloy/widget.js", new Range(804528, 800));
		assets.put("alloy/widgets/com.orthlieb.combobox/controllers/pickerview.js", new Range(805328, 1552));
		assets.put("alloy/widgets/com.orthlieb.combobox/controllers/widget.js", new Range(806880, 2032));
		assets.put("alloy/widgets/com.orthlieb.combobox/styles/pickerview.js", new Range(808912, 7632));
		assets.put("alloy/widgets/com.orthlieb.combobox/styles/widget.js", new Range(816544, 6912));
		assets.put("alloy/widgets/nl.fokkezb.loading/controllers/progress.js", new Range(823456, 2032));
		assets.put("alloy/widgets/nl.fokkezb.loading/controllers/view.js", new Range(825488, 4080));
		assets.put("alloy/widgets/nl.fokkezb.loading/controllers/widget.js", new Range(829568, 1616));
		assets.put("alloy/widgets/nl.fokkezb.loading/controllers/window.js", new Range(831184, 2672));
		assets.put("alloy/widgets/nl.fokkezb.loading/styles/progress.js", new Range(833856, 7024));
		assets.put("alloy/widgets/nl.fokkezb.loading/styles/view.js", new Range(840880, 8352));
		assets.put("alloy/widgets/nl.fokkezb.loading/styles/widget.js", new Range(849232, 6912));
		assets.put("alloy/widgets/nl.fokkezb.loading/styles/window.js", new Range(856144, 7104));
		assets.put("alloy.js", new Range(863248, 6720));
		assets.put("custemOptionsDialog.js", new Range(869968, 1200));
		assets.put("model/FAQs.js", new Range(871168, 928));
		assets.put("model/appData.js", new Range(872096, 4240));
		assets.put("model/appTextTranslations.js", new Range(876336, 1808));
		assets.put("model/buildIdeas.js", new Range(878144, 1216));
		assets.put("model/byAge.js", new Range(879360, 1152));
		assets.put("model/cachedImages.js", new Range(880512, 2720));
		assets.put("model/creativeChallenges.js", new Range(883232, 1328));
		assets.put("model/creativeCrew.js", new Range(884560, 1232));
		assets.put("model/dontForget.js", new Range(885792, 1088));
		assets.put("model/events.js", new Range(886880, 1440));
		assets.put("model/funFacts.js", new Range(888320, 928));
		assets.put("model/legoFun.js", new Range(889248, 1184));
		assets.put("model/mapPoints.js", new Range(890432, 1376));
		assets.put("model/meetBertieAndBonnie.js", new Range(891808, 480));
		assets.put("model/minifigureTrading.js", new Range(892288, 1248));
		assets.put("model/modelBuilderGallery.js", new Range(893536, 1280));
		assets.put("model/modelBuilders.js", new Range(894816, 1248));
		assets.put("model/playHabitsAgeSelect.js", new Range(896064, 1216));
		assets.put("model/scavengerHunt.js", new Range(897280, 1632));
		assets.put("model/scavengerHuntSave.js", new Range(898912, 2864));
		assets.put("model/site.js", new Range(901776, 1808));
		assets.put("model/siteSettings.js", new Range(903584, 976));
		assets.put("model/sites.js", new Range(904560, 2368));
		assets.put("nativeSharing.js", new Range(906928, 112));
		assets.put("navigationController.js", new Range(907040, 4016));
		assets.put("utility.js", new Range(911056, 2272));
		assets.put("ti.cloud.js", new Range(913328, 28432));
		// The last range ends at 941760 + 1184 = 942944, the highest byte index any entry reaches.
		// assetsBytes must therefore be at least that long, or the slice passed on for this entry
		// runs past the data.
		assets.put("_app_props_.json", new Range(941760, 1184));
		// The table is wrapped read-only, so code holding the map cannot add or remap paths after
		// class load. Any write through it throws UnsupportedOperationException.
		return Collections.unmodifiableMap(assets);
	}

	/**
	 * Placeholder for data that is not in the repository: the real encoded table is hidden data
	 * that the first commit does not hold. This gives 942944 characters of one filler character,
	 * so every range in the table fits; it encodes nothing.
	 */
	private static String initAssetsBytes()
	{
		char[] filler = new char[942944];
		Arrays.fill(filler, ' ');
		// Each char here is below U+0100, so the ISO-8859-1 encode in the field initializer keeps
		// exactly one byte per char, and the byte array length stays 942944.
		return new String(filler);
	}

	/**
	 * Returns null for a path that is not in the table, and an empty string when the path is known
	 * but the reflective call fails. Callers can use this to tell a missing asset apart from a
	 * failed read.
	 */
	@Override
	public String readAsset(String path)
	{
		TiApplication app = TiApplication.getInstance();
		// A null TiApplication, as when no application instance exists yet, counts as
		// non-production, so the debugger check is skipped. Otherwise only the deploy type string
		// equal to DEPLOY_TYPE_PRODUCTION turns the check on.
		boolean isProd = app != null ? TiApplication.DEPLOY_TYPE_PRODUCTION.equals(app.getAppInfo().getDeployType()) : false;
		if (isProd) {
			// The check runs on every call and before the path lookup, so even a request for an
			// unknown path terminates the process in production while a debugger is attached.
			if (Debug.isDebuggerConnected()) {
				Log.e("AssetCryptImpl", "Illegal State. Exit.");
				// Exit status 1 ends the whole process right after the error is logged. No asset
				// is returned and no exception reaches the caller.
				System.exit(1);
			}
		}
		// HashMap accepts a null key, so a null path simply finds no entry and falls through to
		// the null return rather than throwing.
		Range range = assets.get(path);
		if (range == null) {
			return null;
		}
		// The bytes returned by filterDataInRange are decoded with the platform default charset.
		// On Android that charset is UTF-8, so the asset text has to round-trip through UTF-8 for
		// multi-byte characters to come out intact.
		return new String(filterDataInRange(assetsBytes, range.offset, range.length));
	}

	// Decoding is delegated by reflection to TiVerify.filterDataInRange.
	private static byte[] filterDataInRange(byte[] data, int offset, int length)
	{
		// Receives either the array returned by the reflected method or, on any failure, an empty
		// array. It is never left unassigned when the method returns.
		byte[] result;
		try {
			// The class is looked up by name at runtime, so this file compiles without a
			// compile-time dependency on TiVerify. If the class is absent, ClassNotFoundException
			// is caught below.
			Class verifyClass = Class.forName("org.appcelerator.titanium.TiVerify");
			// data.getClass() is the byte[] class, so this matches a public method taking (byte[],
			// int, int). A null data array would throw NullPointerException here, which the catch
			// below also absorbs.
			Method verifyMethod = verifyClass.getMethod("filterDataInRange", data.getClass(), int.class, int.class);
			// The Class object itself is passed as the receiver, and the result is cast straight
			// to byte[]. A thrown InvocationTargetException, an IllegalAccessException or a
			// ClassCastException from the cast all land in the catch.
			result = (byte[]) verifyMethod.invoke(verifyClass, data, offset, length);
		} catch (Exception e) {
			// Every checked and unchecked Exception goes to this single path. The cause is logged
			// with its stack trace, and the caller only sees an empty result.
			Log.e("AssetCryptImpl", "Unable to load asset data.", e);
			// A zero-length array makes readAsset return "" rather than null, so a failed decode
			// is not mistaken for a path missing from the table.
			result = new byte[]{};
		}
		return result;
	}
}
