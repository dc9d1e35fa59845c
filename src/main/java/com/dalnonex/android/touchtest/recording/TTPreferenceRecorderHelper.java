/*
 * Records taps on preference entries as TAP actions, but only while the recorder is running. Each
 * overload first cancels any precision gesture recording, logs the tap, and then hands TTRecorder
 * a built action whose locator comes from the preference key.
 */
package com.dalnonex.android.touchtest.recording;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.dalnonex.android.touchtest.TTAppAction;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.recording.eventgesture.TTMotionEventGestureRecorder;

public final class TTPreferenceRecorderHelper
{
	/**
	 * The screen argument is not read; a preference with key sync gives the locator pref=sync.
	 */
	public void beforeClick(PreferenceScreen ps, Preference p)
	{
		if (!TTRecorder.isRecording())
			return;

		// Cancel gesture recording
		TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();

		String key = p.getKey();
		TTLog.log("======> Recorded action: [" + TTAppAction.TAP.toString() + " on " + key + "]");
		TTRecorder.addRecordedAction
		(
			null,
			new TTRecordedActionBuilder()
				.setAction(TTAppAction.TAP.toString())
				.setLocator("pref=" + key)
				.build()
		);
	}

	/**
	 * result tells whether a value was chosen: for key theme with value dark, true records the
	 * locator theme=dark and false records theme=cancel.
	 */
	public void beforeClick(ListPreference p, boolean result)
	{
		if (!TTRecorder.isRecording())
			return;

		// Cancel gesture recording
		TTMotionEventGestureRecorder.getInstance().invalidatePrecisionRecording();

		String key = p.getKey();
		TTLog.log("======> Recorded action: [" + TTAppAction.TAP.toString() + " on " + key + "]");
		TTRecorder.addRecordedAction
		(
			null,
			new TTRecordedActionBuilder()
				.setAction(TTAppAction.TAP.toString())
				.setLocator(key + "=" + (result == true ? p.getValue() : "cancel"))
				.build()
		);
	}
}
