package com.dalnonex.android.touchtest;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public final class TouchTestHelper {
	private TouchTestHelper() {
	}

	/**
	 * Runs the runnable on the main thread and returns once it has run, so callers can read what
	 * it stored. On the main thread it runs at once. A failure inside the runnable is thrown again
	 * on the calling thread.
	 */
	public static void runOnUiThread(final Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		final Throwable[] failure = new Throwable[1];
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					runnable.run();
				} catch (Throwable t) {
					failure[0] = t;
				} finally {
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new RuntimeException("Interrupted while waiting for the UI thread", e);
		}
		if (failure[0] instanceof RuntimeException) {
			throw (RuntimeException) failure[0];
		}
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		}
		if (failure[0] != null) {
			throw new RuntimeException(failure[0]);
		}
	}
}
