// Stand-in part of the test server / device agent (not project code): sends touch events to a
// window as the device's touch screen would, and waits for the recorder to finish with them.
package standin.agent;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

public final class Touches {

	private final Window.Callback callback;
	private final View view;
	private final long timeBase = SystemClock.uptimeMillis();
	/** The pointers down, by id, in the order they went down. */
	private final Map<Integer, MotionEvent.PointerCoords> down = new LinkedHashMap<Integer, MotionEvent.PointerCoords>();
	private long downTime;

	public Touches(Window.Callback callback) {
		this.callback = callback;
		this.view = null;
	}

	/**
	 * Touches on a window's own view (a popup's decor view): coordinates are then on the screen.
	 */
	public Touches(View view) {
		this.callback = null;
		this.view = view;
	}

	/**
	 * Sends one pointer's event: action "down", "move", "up" or "cancel", at window coordinates x, y,
	 * at time ms. A pointer going down or up while others are down is a pointer down or up of
	 * the event with every pointer down.
	 */
	public void send(String action, int pointer, float x, float y, long time) {
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = x;
		coords.y = y;
		coords.pressure = 1;
		coords.size = 1;
		if (down.isEmpty()) {
			downTime = timeBase + time;
		}
		down.put(pointer, coords);
		List<Integer> ids = new ArrayList<Integer>(down.keySet());
		int index = ids.indexOf(pointer);
		int masked;
		if ("down".equals(action)) {
			masked = ids.size() == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN;
		} else if ("move".equals(action)) {
			masked = MotionEvent.ACTION_MOVE;
		} else if ("up".equals(action)) {
			masked = ids.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP;
		} else if ("cancel".equals(action)) {
			masked = MotionEvent.ACTION_CANCEL;
		} else {
			throw new IllegalArgumentException("Unknown touch action " + action);
		}
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.size()];
		MotionEvent.PointerCoords[] allCoords = new MotionEvent.PointerCoords[ids.size()];
		for (int i = 0; i < ids.size(); i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = ids.get(i);
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			allCoords[i] = down.get(ids.get(i));
		}
		int actionIndex = masked == MotionEvent.ACTION_POINTER_DOWN || masked == MotionEvent.ACTION_POINTER_UP
				? index << MotionEvent.ACTION_POINTER_INDEX_SHIFT : 0;
		MotionEvent event = MotionEvent.obtain(downTime, timeBase + time, masked | actionIndex, ids.size(), properties, allCoords,
				0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		if ("up".equals(action) || "cancel".equals(action)) {
			down.remove(pointer);
			if ("cancel".equals(action)) {
				down.clear();
			}
		}
		// not recycled: the recorder may still read it after dispatch
		if (callback != null) {
			callback.dispatchTouchEvent(event);
		} else {
			int[] origin = new int[2];
			view.getLocationOnScreen(origin);
			event.offsetLocation(-origin[0], -origin[1]);
			view.dispatchTouchEvent(event);
		}
		if (masked == MotionEvent.ACTION_DOWN || masked == MotionEvent.ACTION_POINTER_DOWN) {
			// the recorder locates the touched view meanwhile, as a finger takes its time
			await("locatorExecutor", 0);
		}
	}

	/**
	 * Waits, keeping the main looper going, until the recorder has recorded what the events sent
	 * so far make (a tap is recorded a double-tap timeout after it, a drag at once).
	 */
	public static void settle() throws Exception {
		// the recorder handles the events on its record executor, which schedules the recording
		await("recordExecutor", 0);
		await("scheduler", TTMotionEventGestureRecorder.doubleTapTimeout);
	}

	/**
	 * Waits, keeping the main looper going, until the recorder's executor of that name has run
	 * what it was given so far, including what is due within the delay.
	 */
	private static void await(String executor, long delay) {
		try {
			Field field = TTMotionEventGestureRecorder.class.getDeclaredField(executor);
			field.setAccessible(true);
			ShadowLooper.idleMainLooper();
			Runnable mark = new Runnable() {
				@Override
				public void run() {
				}
			};
			Object service = field.get(null);
			Future<?> done = service instanceof ScheduledExecutorService
					? ((ScheduledExecutorService) service).schedule(mark, delay, TimeUnit.MILLISECONDS)
					: ((ExecutorService) service).submit(mark);
			while (!done.isDone()) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(2);
			}
			ShadowLooper.idleMainLooper();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
