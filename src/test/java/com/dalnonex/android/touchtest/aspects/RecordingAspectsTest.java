/*
 * Drives the recording advice directly, with no woven app code. Each test starts a session in
 * record mode. It then hands an advice method an AspectJ join point built by hand, carrying the
 * target and arguments the woven call would carry. Finally it reads back what TTRecorder holds.
 * The keyboard test needs the listener-setting advice to run before the release advice, and the
 * list test needs the adapter advice to run before the click. Each test ends with
 * DeviceAgent.endProcess.
 */
package com.dalnonex.android.touchtest.aspects;

import static org.junit.Assert.assertEquals;

import android.app.ListActivity;
import android.inputmethodservice.KeyboardView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.recording.TTRecordedAction;
import com.dalnonex.android.touchtest.recording.TTRecorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.agent.DeviceAgent;

/**
 * The recording aspects' advice, given the join points that the woven app code would give.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingAspectsTest {

	/**
	 * The session is launched with Mode "record", which the assertions on TTRecorder's recorded
	 * actions depend on.
	 */
	@Before
	public void recordSession() {
		Map<String, String> settings = new HashMap<String, String>();
		settings.put("SessionID", "aspects");
		settings.put("Mode", "record");
		DeviceAgent.launch(DeviceAgent.sessionIntent(settings));
	}

	@After
	public void endProcess() throws Exception {
		DeviceAgent.endProcess();
	}

	/**
	 * Builds a method-call join point whose this is null, whose target is the given object and
	 * whose arguments are the rest. The signature name and line are the same on every call, so the
	 * tests vary only the target and the arguments.
	 */
	private static JoinPoint joinPoint(Object target, Object... args) {
		Factory factory = new Factory("RecordingAspectsTest.java", RecordingAspectsTest.class);
		return Factory.makeJP(factory.makeSJP(JoinPoint.METHOD_CALL, factory.makeMethodSig("advised"), 1), null, target, args);
	}

	/**
	 * Formats an action as its name, a space and the primary value of its parsed locator, e.g.
	 * "keyPress id=keyboardView".
	 */
	private static String recorded(TTRecordedAction action) {
		return action.getAction() + " " + Locator.parse((String) action.getMap().get("locator")).getPrimaryValue();
	}

	@Test
	public void keysOfAnAppKeyboardAreKeyPressesOnIt() {
		KeyboardView keyboard = new KeyboardView(TTActivityManager.getInstance().getCurrentActivity().getActivity(), null);
		// This id is what the recorded locator reads back as id=keyboardView.
		keyboard.setId(android.R.id.keyboardView);
		KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {
			public void onPress(int primaryCode) {
			}

			public void onRelease(int primaryCode) {
			}

			public void onKey(int primaryCode, int[] keyCodes) {
			}

			public void onText(CharSequence text) {
			}

			public void swipeLeft() {
			}

			public void swipeRight() {
			}

			public void swipeDown() {
			}

			public void swipeUp() {
			}
		};
		KeyBoardViewAspect aspect = new KeyBoardViewAspect();
		// released on a listener not yet set on a keyboard: its view is unknown
		aspect.afterKeyBoardViewOnRelease(joinPoint(listener, 66));
		// Only after this call does a release on the listener record anything. The release of 66
		// before it adds no action, so exactly one action is expected.
		aspect.afterKeyBoardViewSetOnKeyboardActionListener(joinPoint(keyboard, listener));
		aspect.afterKeyBoardViewOnRelease(joinPoint(listener, 65));
		List<TTRecordedAction> actions = TTRecorder.getRecordedActions();
		assertEquals(1, actions.size());
		assertEquals("keyPress id=keyboardView", recorded(actions.get(0)));
		// The released key code, 65, is stored as the action's value in string form.
		assertEquals("65", actions.get(0).getMap().get("value"));
	}

	@Test
	public void anItemClickOfAListActivityIsATapOnTheItemsText() {
		ListActivity activity = Robolectric.buildActivity(ListActivity.class).setup().get();
		activity.setListAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "One", "Two" }));
		final List<Integer> clicked = new ArrayList<Integer>();
		ListView list = activity.getListView();
		// The app's own listener records positions, and the check on clicked shows the click still
		// reaches it after the advice ran.
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				clicked.add(position);
			}
		});
		// The advice is given the activity as target and its adapter as the argument, as a call to
		// ListActivity.setListAdapter would give it.
		new ActivityRecorderRecipe().afterListActivitySetListAdapter(joinPoint(activity, list.getAdapter()));
		// Idling lets the list lay out its two rows, so getChildAt(1) returns the row showing
		// "Two".
		ShadowLooper.idleMainLooper();
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("[1]", clicked.toString());
		List<TTRecordedAction> actions = TTRecorder.getRecordedActions();
		assertEquals(1, actions.size());
		// the items share their id: the text names the item
		assertEquals("tap text=Two", recorded(actions.get(0)));
	}
}
