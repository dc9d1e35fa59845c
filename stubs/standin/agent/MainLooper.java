// Stand-in part of the test server / device agent (not project code): runs the agent's calls as
// the device agent would, off the main thread, while this thread keeps Robolectric's main looper going.
package standin.agent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.robolectric.shadows.ShadowLooper;

public final class MainLooper {

	private MainLooper() {
	}

	/**
	 * Runs call on a worker thread (the agent's calls block until the main thread has run their UI
	 * work) and idles the main looper until it is done; gives its result or rethrows its failure.
	 */
	public static <T> T runOffMain(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task, "DeviceAgent").start();
		while (!task.isDone()) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(2);
		}
		try {
			return task.get();
		} catch (ExecutionException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}
}
