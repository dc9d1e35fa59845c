// Stand-in part of the test server / device agent (not project code): runs a session file under
// Robolectric. Playback hands each driver action to the session's task handler and prints each
// response as JSON, then terminates the session.
package standin.agent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalnonex.android.touchtest.TouchTestDriver;
import com.dalnonex.android.touchtest.automation.TTAutomationTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.Task;
import com.pelmebex.ldc.LdcActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The session file: {"settings": {"SessionID": ..., "Mode": "playback" or "record", ...},
 * "actions": [{"name": ..., "params": {"arg1": ...}, "preActionWaits": [...], ...}]}.
 * The settings go into the launch intent as they are.
 */
@RunWith(RobolectricTestRunner.class)
public class Session {

	/** The system property naming the session file. */
	public static final String FILE = "session.file";

	/**
	 * Runs the session file given as the first argument.
	 */
	public static void main(String[] args) {
		System.setProperty(FILE, args[0]);
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = new JUnitCore().run(Session.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Robolectric's main thread does not end by itself.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Map<String, Object> file = (Map<String, Object>) DeviceAgent.toJava(new JSONObject(
				new String(Files.readAllBytes(Paths.get(System.getProperty(FILE))), StandardCharsets.UTF_8)));
		Map<String, String> settings = (Map<String, String>) file.get("settings");
		ActivityController<LdcActivity> controller = DeviceAgent.launch(DeviceAgent.sessionIntent(settings));
		final TTAutomationTaskHandler handler = DeviceAgent.handler(settings.get(TouchTestDriver.SESSION_ID));
		if (handler == null) {
			throw new IllegalStateException("No session was started for " + settings);
		}
		if (TouchTestDriver.getInstance().isRecordSession()) {
			record(controller.get(), (List<Object>) file.get("events"));
		} else {
			for (Object action : (List<Object>) file.get("actions")) {
				final Map<String, Object> data = (Map<String, Object>) action;
				Map<String, Object> response = MainLooper.runOffMain(() -> handler.handleTask((String) data.get("name"), new Task(data)));
				System.out.println(new JSONObject(response).toString());
			}
		}
		MainLooper.runOffMain(() -> {
			handler.handleTerminate();
			return null;
		});
		Intent agent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("terminated; device agent intent: " + (agent == null ? null : agent.getData()));
		DeviceAgent.endProcess();
	}

	/**
	 * Record mode: sends the touch events of the file to the activity's window and prints the
	 * recorded actions.
	 */
	private static void record(LdcActivity activity, List<Object> events) {
		throw new UnsupportedOperationException("Recording: touch events to recorded actions");
	}
}
