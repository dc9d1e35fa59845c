package com.dalnonex.android.touchtest;

/**
 * Set on the agent's own threads: a failure there is logged and ends only that thread. It is not
 * passed on to the default handler, which on Android would kill the app under test.
 */
public class TTUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		TTLog.logInfo("TouchTest thread \"" + thread.getName() + "\" stopped on an uncaught exception", throwable);
	}
}
