package com.dalnonex.android.touchtest.aspects;

import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.dalnonex.android.touchtest.recording.TTPreferenceRecorderHelper;

import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Records taps on the app's preferences through TTPreferenceRecorderHelper: a preference clicked
 * in a preference screen of the app's preference activity, and the choice that closes the dialog
 * of a list preference (after it, so that the chosen value is set).
 */
@Aspect
public class PreferenceAspect {

	private final TTPreferenceRecorderHelper helper = new TTPreferenceRecorderHelper();

	@Before(value = "execution(boolean android.preference.PreferenceActivity+.onPreferenceTreeClick(android.preference.PreferenceScreen, android.preference.Preference)) && args(preferenceScreen, preference)", argNames = "preferenceScreen,preference")
	public void beforePreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		helper.beforeClick(preferenceScreen, preference);
	}

	@After(value = "execution(void android.preference.ListPreference+.onDialogClosed(boolean)) && this(listPreference) && args(result)", argNames = "listPreference,result")
	public void afterListPreferenceDialogClosed(ListPreference listPreference, boolean result) {
		helper.beforeClick(listPreference, result);
	}
}
