package com.dalnonex.android.touchtest.automation;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.dalnonex.android.touchtest.TTActivityManager;
import com.dalnonex.android.touchtest.TTCurrentActivity;
import com.dalnonex.android.touchtest.TouchTestHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Plays touches as real MotionEvents into a view's window: each event goes to the window's root
 * view, which hands it to the window callback and on to the views, as a finger's would. Runs off
 * the main thread; the time between events passes on this thread.
 */
public class TTToucher {

	/** Finger states in precision data, as TTMotionEventGestureRecorder writes them. */
	public static final int TOUCH_DOWN = 0;
	public static final int TOUCH_MOVE = 1;
	public static final int TOUCH_UP = 3;
	public static final int TOUCH_CANCEL = 4;

	/** Hold of a tap given no duration: under the tap timeout, so views take it as a tap. */
	public static final long DEFAULT_TAP_DURATION = ViewConfiguration.getTapTimeout() / 2;

	/** Pause between the taps of a multiple tap, well inside the double-tap timeout. */
	private static final long TAP_INTERVAL = ViewConfiguration.getDoubleTapTimeout() / 3;

	/** Distance in pixels between the fingers of a multi-finger tap. */
	private static final float FINGER_SPACING = 50f;

	/**
	 * One step of a recorded gesture to play back, built by TTNativeElement.parsePrecisionData:
	 * one {x, y, state} per finger, in the order the fingers went down. A finger going down
	 * (TOUCH_DOWN) is placed relative to the gesture's start point (the very first one at it);
	 * any other state moves the finger by x, y and TOUCH_UP then lifts it.
	 */
	public static class TTMotionEventPlayer {
		public final float[][] touches;
		/** Time to the next step in ms. */
		public final long delay;

		public TTMotionEventPlayer(float[][] touches, long delay) {
			this.touches = touches;
			this.delay = delay;
		}
	}

	/**
	 * Taps the view at the point (in view coordinates) with the given number of fingers, held for
	 * the duration in ms, tapCount times.
	 */
	public static void tap(int touchCount, View view, PointF point, long duration, int tapCount) {
		LinkedList<TTMotionEventPlayer> steps = new LinkedList<TTMotionEventPlayer>();
		for (int t = 0; t < tapCount; t++) {
			float[][] down = new float[touchCount][];
			float[][] up = new float[touchCount][];
			for (int i = 0; i < touchCount; i++) {
				down[i] = new float[] { i * FINGER_SPACING, 0, TOUCH_DOWN };
				up[i] = new float[] { 0, 0, TOUCH_UP };
			}
			steps.add(new TTMotionEventPlayer(down, duration));
			steps.add(new TTMotionEventPlayer(up, t + 1 < tapCount ? TAP_INTERVAL : 0));
		}
		pan(1f, view, point, steps);
	}

	/**
	 * Moves fingers from their start points to their end points (view coordinates) in the given
	 * number of steps over the duration in ms, turning them by angle radians (clockwise on screen)
	 * about their centre on the way; they are held still for hold ms before they are lifted.
	 */
	public static void drag(View view, PointF[] from, PointF[] to, float angle, int steps, long duration, long hold) {
		LinkedList<TTMotionEventPlayer> positions = new LinkedList<TTMotionEventPlayer>();
		float[][] down = new float[from.length][];
		for (int i = 0; i < from.length; i++) {
			down[i] = new float[] { from[i].x - from[0].x, from[i].y - from[0].y, TOUCH_DOWN };
		}
		positions.add(new TTMotionEventPlayer(down, duration / steps));
		PointF[] previous = from;
		for (int k = 1; k <= steps; k++) {
			PointF[] next = pointsAt(from, to, angle, (float) k / steps);
			float[][] moves = new float[from.length][];
			for (int i = 0; i < from.length; i++) {
				moves[i] = new float[] { next[i].x - previous[i].x, next[i].y - previous[i].y, TOUCH_MOVE };
			}
			positions.add(new TTMotionEventPlayer(moves, k < steps ? duration / steps : hold));
			previous = next;
		}
		if (hold > 0) {
			positions.add(stillAfterHold(from.length));
		}
		pan(1f, view, from[0], positions);
	}

	/**
	 * A move of the fingers to where they are, as a screen reports fingers that stay down: the
	 * view then takes them as stopped, not as moving on at their last speed.
	 */
	public static TTMotionEventPlayer stillAfterHold(int fingers) {
		float[][] still = new float[fingers][];
		for (int i = 0; i < fingers; i++) {
			still[i] = new float[] { 0, 0, TOUCH_MOVE };
		}
		return new TTMotionEventPlayer(still, 0);
	}

	private static PointF[] pointsAt(PointF[] from, PointF[] to, float angle, float fraction) {
		PointF[] points = new PointF[from.length];
		float cx = 0;
		float cy = 0;
		for (int i = 0; i < from.length; i++) {
			points[i] = new PointF(from[i].x + (to[i].x - from[i].x) * fraction, from[i].y + (to[i].y - from[i].y) * fraction);
			cx += points[i].x / from.length;
			cy += points[i].y / from.length;
		}
		double cos = Math.cos(angle * fraction);
		double sin = Math.sin(angle * fraction);
		for (PointF p : points) {
			float dx = p.x - cx;
			float dy = p.y - cy;
			p.set((float) (cx + dx * cos - dy * sin), (float) (cy + dx * sin + dy * cos));
		}
		return points;
	}

	/**
	 * Plays the positions as a pan on the view, starting at the point (view coordinates; null
	 * takes the recorded first point); the scale maps the positions to screen pixels. A step
	 * sends a move when a finger moves, or when it only has fingers in TOUCH_MOVE. A finger
	 * moved before any went down goes down at the start first, and fingers still down at the end
	 * are lifted.
	 */
	public static void pan(float scale, View view, PointF start, LinkedList<TTMotionEventPlayer> positions) {
		Player player = new Player(targetOf(view));
		PointF first = start;
		boolean started = false;
		for (TTMotionEventPlayer step : positions) {
			boolean moved = false;
			boolean still = false;
			List<Integer> lifted = new ArrayList<Integer>();
			int fingers = player.fingers.size();
			for (int i = 0; i < step.touches.length; i++) {
				float x = step.touches[i][0] * scale;
				float y = step.touches[i][1] * scale;
				int state = (int) step.touches[i][2];
				if (state == TOUCH_CANCEL) {
					player.cancel();
					fingers = 0;
					continue;
				}
				if (state == TOUCH_DOWN || !started) {
					if (first == null) {
						first = state == TOUCH_DOWN ? new PointF(x, y) : new PointF();
					}
					player.down(started ? new PointF(first.x + x, first.y + y) : new PointF(first.x, first.y));
					started = true;
					if (state == TOUCH_DOWN) {
						continue;
					}
					fingers = player.fingers.size();
				}
				if (i < fingers) {
					player.fingers.get(i).offset(x, y);
					moved |= x != 0 || y != 0;
					still |= state == TOUCH_MOVE;
					if (state == TOUCH_UP) {
						lifted.add(0, i);
					}
				}
			}
			if (moved || still && lifted.isEmpty()) {
				player.send(MotionEvent.ACTION_MOVE, 0);
			}
			for (int i : lifted) {
				player.lift(i);
			}
			SystemClock.sleep(step.delay);
		}
		while (!player.fingers.isEmpty()) {
			player.lift(player.fingers.size() - 1);
		}
	}

	/**
	 * The view itself when it is in a window; otherwise (the application root element) the top
	 * window's root view, so that the gesture covers the screen.
	 */
	public static View targetOf(final View view) {
		final View[] target = new View[1];
		TouchTestHelper.runOnUiThread(() -> {
			if (view.isAttachedToWindow()) {
				target[0] = view;
			} else {
				TTCurrentActivity current = TTActivityManager.getInstance().getCurrentActivity();
				target[0] = current.getDecorView() != null ? current.getDecorView() : current.getActivity().getWindow().getDecorView();
			}
		});
		return target[0];
	}

	/**
	 * The fingers down on one view, and the events that report them to the view's window.
	 */
	private static class Player {
		final List<PointF> fingers = new ArrayList<PointF>();
		final List<Integer> ids = new ArrayList<Integer>();
		final View view;
		long downTime;

		Player(View view) {
			this.view = view;
		}

		void down(PointF point) {
			int id = 0;
			while (ids.contains(id)) {
				id++;
			}
			fingers.add(point);
			ids.add(id);
			send(fingers.size() == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN, fingers.size() - 1);
		}

		void lift(int index) {
			send(fingers.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, index);
			fingers.remove(index);
			ids.remove(index);
		}

		void cancel() {
			if (!fingers.isEmpty()) {
				send(MotionEvent.ACTION_CANCEL, 0);
			}
			fingers.clear();
			ids.clear();
		}

		/**
		 * Sends the action for the finger at index with every finger down, in screen coordinates
		 * made relative to the window, as the system delivers them.
		 */
		void send(int action, int index) {
			final int count = fingers.size();
			final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
			final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
			final int fullAction = action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
			TouchTestHelper.runOnUiThread(() -> {
				int[] location = new int[2];
				int[] window = new int[2];
				view.getLocationOnScreen(location);
				View root = view.getRootView();
				root.getLocationOnScreen(window);
				for (int i = 0; i < count; i++) {
					properties[i] = new MotionEvent.PointerProperties();
					properties[i].id = ids.get(i);
					properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
					coords[i] = new MotionEvent.PointerCoords();
					coords[i].x = location[0] + fingers.get(i).x;
					coords[i].y = location[1] + fingers.get(i).y;
					coords[i].pressure = 1f;
					coords[i].size = 1f;
				}
				long now = SystemClock.uptimeMillis();
				if (action == MotionEvent.ACTION_DOWN) {
					downTime = now;
				}
				MotionEvent event = MotionEvent.obtain(downTime, now, fullAction, count, properties, coords, 0, 0, 1f, 1f, 0, 0,
						InputDevice.SOURCE_TOUCHSCREEN, 0);
				event.offsetLocation(-window[0], -window[1]);
				root.dispatchTouchEvent(event);
				event.recycle();
			});
		}
	}
}
