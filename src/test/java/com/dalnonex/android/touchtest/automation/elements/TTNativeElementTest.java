/*
 * Drives the element commands of a playback session end to end: each test builds a small view tree
 * in LdcActivity, sends driver actions written as lenient JSON through the session's handler, and
 * checks the response maps it returns. The outputs helper packs several output commands into one
 * noOp action and reads back, in order, each value or the message of its error, so one call checks
 * many locators at once. The session asks for a 300 ms wait timeout and a 50 ms poll interval, and
 * the expected timings and "Wait timeout exceeded (ms): 300" messages rest on them. Those wait
 * settings are static on the handler class, so the After method puts them back for the tests that
 * follow.
 */
package com.dalnonex.android.touchtest.automation.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.locator.Locator;
import com.dalnonex.android.touchtest.locator.LocatorStrategy;
import com.dalnonex.android.touchtest.recording.TTRecorder;
import com.dalnonex.android.touchtest.taskhandler.TTAbstractAutomationTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.pelmebex.ldc.LdcActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.agent.DeviceAgent;
import standin.agent.MainLooper;

/**
 * The element model through handleTask on views of LdcActivity, in a playback session.
 */
@RunWith(RobolectricTestRunner.class)
public class TTNativeElementTest {

	/**
	 * Set by startSession; each test calls it first, before any other helper is used.
	 */
	private LdcActivity activity;
	private TTAutomationTaskHandler handler;

	@After
	public void endProcess() throws Exception {
		// Ends what DeviceAgent.launch set up, so the next test's session starts from its own
		// launch.
		DeviceAgent.endProcess();
		// the wait settings are static: back to the handler's defaults
		TTAbstractAutomationTaskHandler.setWaitTimeout(30000);
		TTAbstractAutomationTaskHandler.setWaitInterval(500);
	}

	/**
	 * Starts a session (WaitTimeout 300 ms) on LdcActivity showing: a form (tag "form") with a
	 * button "OK" (id button1, opens a dialog "Saved"), a field with hint "Name", a text "Hi", a gone text "Hidden" and a
	 * row holding "Row A" and a checked, disabled check box "Agree" (id checkbox).
	 */
	private void startSession() throws Exception {
		// LinkedHashMap keeps the settings in the order they are put.
		Map<String, String> settings = new LinkedHashMap<String, String>();
		settings.put("SessionID", "s4a");
		settings.put("Mode", "playback");
		settings.put("WaitTimeout", "300");
		settings.put("WaitInterval", "50");
		activity = DeviceAgent.launch(DeviceAgent.sessionIntent(settings)).get();
		// The handler is looked up by the same SessionID given in the settings, "s4a".
		handler = DeviceAgent.handler("s4a");
		LinearLayout form = new LinearLayout(activity);
		form.setOrientation(LinearLayout.VERTICAL);
		form.setTag("form");
		Button ok = new Button(activity);
		// Platform ids are used so that locators can name them briefly, as "id=button1", while
		// elementName reports the full "android:id/checkbox".
		ok.setId(android.R.id.button1);
		ok.setText("OK");
		// The dialog's "Saved" text lives in its own window, not in the form; the last test finds
		// it there after a tap.
		ok.setOnClickListener(v -> new AlertDialog.Builder(activity).setMessage("Saved").show());
		EditText name = new EditText(activity);
		name.setHint("Name");
		TextView hi = new TextView(activity);
		hi.setText("Hi");
		TextView hidden = new TextView(activity);
		hidden.setText("Hidden");
		hidden.setId(android.R.id.text2);
		// Gone but still in the tree: text, index and ttxp locators still find "Hidden", while
		// elementVisible reports "false".
		hidden.setVisibility(View.GONE);
		LinearLayout row = new LinearLayout(activity);
		TextView rowText = new TextView(activity);
		rowText.setText("Row A");
		CheckBox agree = new CheckBox(activity);
		agree.setId(android.R.id.checkbox);
		agree.setText("Agree");
		// Checked and disabled, so elementValue and elementChecked read "true" and elementEnabled
		// reads "false"; the tap test enables it first.
		agree.setChecked(true);
		agree.setEnabled(false);
		row.addView(rowText);
		row.addView(agree);
		// The order fixes the form's child positions: OK 0, Name 1, Hi 2, Hidden 3, row 4, which
		// is why "index=3" yields "Hidden".
		for (View view : new View[] { ok, name, hi, hidden, row }) {
			form.addView(view);
		}
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(form);
		// Runs the queued main-thread work so the form is attached and laid out before any locator
		// reads positions or sizes.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Runs one driver action, given as lenient JSON, through the session's handler.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> task(String json) throws Exception {
		// org.json accepts unquoted keys and single-quoted strings, so the tests can write actions
		// compactly; toJava turns the result into maps and lists.
		final Map<String, Object> data = (Map<String, Object>) DeviceAgent.toJava(new JSONObject(json));
		// The handler runs off the main thread, and its response map is returned to the test.
		return MainLooper.runOffMain(() -> handler.handleTask((String) data.get("name"), new Task(data)));
	}

	private static String output(String command, String arg1) {
		// errorOnly:false asks for the value to be reported; arg1 is wrapped in double quotes so
		// locators holding single quotes, such as //CheckBox[@id='checkbox'], stay intact.
		return "{name:'" + command + "',errorOnly:false,command:'output-" + command + "',params:{arg1:\"" + arg1 + "\"}}";
	}

	/**
	 * The values of one noOp action's outputs, each {command, arg1} pair in turn.
	 */
	@SuppressWarnings("unchecked")
	private List<Object> outputs(String... commandsAndLocators) throws Exception {
		// noOp does nothing itself, so the response is just the outputs; with an empty arg1 it
		// needs no element.
		StringBuilder json = new StringBuilder("{name:'noOp',params:{arg1:''},outputs:[");
		// Steps over {command, locator} pairs, so the arguments must come in an even count.
		for (int i = 0; i < commandsAndLocators.length; i += 2) {
			json.append(i == 0 ? "" : ",").append(output(commandsAndLocators[i], commandsAndLocators[i + 1]));
		}
		List<Object> values = new ArrayList<Object>();
		for (Map<String, Object> each : (List<Map<String, Object>>) task(json + "]}").get("outputs")) {
			// An error's message is taken in place of a value, so a failed lookup shows up as
			// text, e.g. "Element not found: kindof=Button[2]".
			values.add(each.containsKey("error") ? ((Map<String, Object>) each.get("error")).get("message") : each.get("value"));
		}
		return values;
	}

	@Test
	public void locatorStrategiesFindTheirViews() throws Exception {
		startSession();
		// kindof matches subclasses: Button[0] is OK and Button[1] is the CheckBox, so Button[2]
		// fails; TextView in ttxp and XPath counts only plain TextViews, giving Hi, Hidden and Row
		// A, three under LinearLayouts.
		List<Object> values = outputs(
				"elementText", "id=button1",
				"elementValue", "placeholder=Name",
				"elementText", "text=Hi",
				"elementText", "classname=CheckBox",
				"elementText", "kindof=android.widget.CompoundButton",
				"elementCount", "tag=form",
				"elementText", "kindof=Button[1]",
				"elementText", "ttxp=//LinearLayout[text=Row A]//CheckBox",
				"elementText", "ttxp=LinearLayout//TextView[1]",
				"elementText", "//CheckBox[@id='checkbox']",
				"elementCount", "//LinearLayout/TextView",
				"elementCount", "xpath=//*[@text='Hi' or @text='OK']",
				"elementText", "OK",
				"elementPresent", "id=nothing",
				"elementText", "kindof=Button[2]",
				"elementText", "index=3");
		// One entry per pair, failures included, so a failing locator does not shift the values
		// after it.
		assertEquals(16, values.size());
		assertEquals("OK", values.get(0));
		// The field has a hint but no text, so its value is empty.
		assertEquals("", values.get(1));
		assertEquals("Hi", values.get(2));
		assertEquals("Agree", values.get(3));
		assertEquals("Agree", values.get(4));
		assertEquals("1", values.get(5));
		assertEquals("Agree", values.get(6));
		assertEquals("Agree", values.get(7));
		assertEquals("Hidden", values.get(8));
		assertEquals("Agree", values.get(9));
		assertEquals("3", values.get(10));
		assertEquals("2", values.get(11));
		assertEquals("OK", values.get(12));
		// elementPresent reports a missing element as the value "false", not as an error.
		assertEquals("false", values.get(13));
		assertEquals("Element not found: kindof=Button[2]", values.get(14));
		assertEquals("Hidden", values.get(15));
	}

	@Test
	public void xpathLocatorsTapTheirViewsAndCheckedStateIsRead() throws Exception {
		startSession();
		CheckBox agree = activity.findViewById(android.R.id.checkbox);
		// Enabled so that a tap toggles the box.
		agree.setEnabled(true);
		// the locator that the recorder gives the box, with its class-name XPath selected
		Locator recorded = TTRecorder.getAllLocator(activity.getWindow().getDecorView(), agree, true, "tap", false);
		// Selecting the class-name XPath makes the tap below resolve the box through that strategy
		// rather than its id.
		recorded.setStrategy(LocatorStrategy.XPATH_CLASSNAME);
		assertEquals("true", outputs("elementChecked", "id=checkbox").get(0));
		// (//CheckBox)[1] is the first CheckBox, and failureAction 'fatal' would count any failure
		// in totalErrors.
		assertEquals("0", task("{name:'tap',params:{arg1:'xpath=(//CheckBox)[1]'},failureAction:'fatal'}").get("totalErrors"));
		assertEquals("false", outputs("elementChecked", "id=checkbox").get(0));
		// The recorded locator's JSON is quoted into a string, so it travels as arg1 like any
		// other locator text.
		assertEquals("0", task("{name:'tap',params:{arg1:" + JSONObject.quote(recorded.toJson()) + "},failureAction:'fatal'}")
				.get("totalErrors"));
		assertEquals("true", outputs("elementChecked", "id=checkbox").get(0));
	}

	@Test
	public void outputsReadTheViews() throws Exception {
		startSession();
		View ok = activity.findViewById(android.R.id.button1);
		((View) ok.getParent()).setBackgroundColor(Color.WHITE);
		int[] xy = new int[2];
		ok.getLocationOnScreen(xy);
		List<Object> values = outputs(
				"elementRect", "id=button1",
				"elementCenter", "id=button1",
				"elementName", "id=checkbox",
				"elementValue", "id=checkbox",
				"elementEnabled", "id=checkbox",
				"elementEnabled", "id=button1",
				"elementVisible", "id=button1",
				"elementVisible", "id=text2",
				"elementTag", "kindof=LinearLayout[0]",
				"elementInnerText", "tag=form",
				"logElement", "text=Hi",
				"viewHierarchy", "tag=form",
				"xmlHierarchy", "",
				"captureScreenshot", "",
				"captureScreenshot", "id=button1",
				"elementBackgroundColor", "tag=form");
		// The rect is {x,y,width,height} in screen coordinates.
		assertEquals("{" + xy[0] + "," + xy[1] + "," + ok.getWidth() + "," + ok.getHeight() + "}", values.get(0));
		// Halves use integer division: a 201-wide button at x 0 would have its centre at x 100.
		assertEquals("{" + (xy[0] + ok.getWidth() / 2) + "," + (xy[1] + ok.getHeight() / 2) + "}", values.get(1));
		assertEquals("android:id/checkbox", values.get(2));
		assertEquals("true", values.get(3));
		assertEquals("false", values.get(4));
		assertEquals("true", values.get(5));
		assertEquals("true", values.get(6));
		assertEquals("false", values.get(7));
		assertEquals("form", values.get(8));
		// Inner text joins the texts of all descendants with single spaces, gone "Hidden" included
		// and the empty field left out.
		assertEquals("OK Hi Hidden Row A Agree", values.get(9));
		assertTrue((String) values.get(10), ((String) values.get(10)).contains("class=\"android.widget.TextView\" text=\"Hi\""));
		String[] lines = ((String) values.get(11)).split("\n");
		// Eight lines, one per view: the form, its five children, and the row's two.
		assertEquals(8, lines.length);
		// Two spaces of indent per level: form 0, row 2, Agree 4.
		assertTrue(lines[7], lines[7].startsWith("    class=\"android.widget.CheckBox\" id=\"checkbox\" text=\"Agree\" value=\"true\""));
		// An empty locator gives the whole hierarchy, which starts at a ViewGroup element.
		String xml = (String) values.get(12);
		assertTrue(xml, xml.contains("<XmlHierarchy><ViewGroup "));
		assertTrue(xml, xml.contains("<CheckBox class=\"android.widget.CheckBox\" id=\"checkbox\" text=\"Agree\" value=\"true\" index=\"1\""));
		// Entries 13 and 14 are screenshots of the screen and of the button; bytes 1 to 3 of any
		// PNG file read "PNG".
		for (int i = 13; i <= 14; i++) {
			byte[] png = Base64.decode((String) values.get(i), Base64.DEFAULT);
			assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
		}
		// The color is reported as a signed int, so white, 0xFFFFFFFF, reads "-1".
		assertEquals(Integer.toString(Color.WHITE), values.get(15));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void missingElementFailsTheActionAsElementNotFound() throws Exception {
		startSession();
		// A missing element is retried until the 300 ms timeout, so the action takes at least that
		// long.
		long t0 = System.currentTimeMillis();
		Map<String, Object> response = task("{name:'tap',params:{arg1:'id=nothing'},failureAction:'fatal',"
				+ "postActionWaits:[{name:'w',command:'timeDelay',disabled:false,negate:false,params:{arg1:'10'}}]}");
		assertTrue(System.currentTimeMillis() - t0 >= 300);
		assertEquals("Element not found: id=nothing", ((Map<String, Object>) response.get("error")).get("message"));
		assertEquals("1", response.get("totalErrors"));
		assertEquals("1", response.get("fatalErrors"));
		// The post-action wait is not reported, since the action it follows failed.
		assertNull(response.get("postActionWaits"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void waitsPollTimeOutAndDelay() throws Exception {
		startSession();
		// Waits for hidden "text2" to become visible, which never happens, so the wait runs out
		// the 300 ms.
		String boolWait = "{name:'visible',command:'output-elementVisible',disabled:false,negate:false,failureAction:'fatal',params:{arg1:'id=text2'}}";
		long t0 = System.currentTimeMillis();
		Map<String, Object> response = task("{name:'noOp',params:{arg1:''},preActionWaits:[" + boolWait + "]}");
		assertTrue(System.currentTimeMillis() - t0 >= 300);
		Map<String, Object> wait = ((List<Map<String, Object>>) response.get("preActionWaits")).get(0);
		assertEquals("Wait timeout exceeded (ms): 300", ((Map<String, Object>) wait.get("error")).get("message"));
		// The last value read before giving up is reported as observedValue.
		assertEquals("false", wait.get("observedValue"));
		assertEquals("1", response.get("fatalErrors"));

		t0 = System.currentTimeMillis();
		response = task("{name:'noOp',params:{arg1:''},preActionWaits:["
				+ "{name:'d',command:'timeDelay',disabled:false,negate:false,params:{arg1:'120'}},"
				+ boolWait.replace("negate:false", "negate:true") + "]}");
		// The delay wait alone accounts for the 120 ms; the negated visibility wait passes at once
		// because text2 stays gone.
		assertTrue(System.currentTimeMillis() - t0 >= 120);
		List<Map<String, Object>> waits = (List<Map<String, Object>>) response.get("preActionWaits");
		assertEquals("120", waits.get(0).get("time"));
		assertFalse(waits.get(1).containsKey("error"));
		assertEquals("0", response.get("totalErrors"));
		// negated without an expected value, the wait waits for the checked box's value not to be "true"
		response = task("{name:'noOp',params:{arg1:''},preActionWaits:[{name:'c',command:'output-elementValue',"
				+ "disabled:false,negate:true,failureAction:'fatal',params:{arg1:'id=checkbox',arg2:''}}]}");
		wait = ((List<Map<String, Object>>) response.get("preActionWaits")).get(0);
		assertEquals("Wait timeout exceeded (ms): 300", ((Map<String, Object>) wait.get("error")).get("message"));

		// the dialog that the tap opens is a view change, and its text is found in its window once
		// that window is laid out (the change is seen as soon as the window is added)
		TTAbstractAutomationTaskHandler.setWaitTimeout(5000);
		response = task("{name:'tap',params:{arg1:'id=button1'},postActionWaits:["
				+ "{name:'v',command:'viewChange',disabled:false,negate:false,params:{}},"
				+ boolWait.replace("id=text2", "text=Saved") + "],outputs:[" + output("elementText", "text=Saved") + "]}");
		assertEquals("0", response.get("totalErrors"));
		assertEquals("Saved", ((List<Map<String, Object>>) response.get("outputs")).get(0).get("value"));
		// dismissed, then shown again once the agent saw its window go, the dialog is found again
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.dismiss();
		// A second of real time with the main looper drained every 10 ms, so the agent's window
		// tracking can run before the dialog comes back.
		for (long until = System.currentTimeMillis() + 1000; System.currentTimeMillis() < until; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
		}
		dialog.show();
		response = task("{name:'noOp',params:{arg1:''},preActionWaits:[" + boolWait.replace("id=text2", "text=Saved") + "]}");
		assertEquals("0", response.get("totalErrors"));
	}
}
