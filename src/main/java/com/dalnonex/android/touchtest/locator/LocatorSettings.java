package com.dalnonex.android.touchtest.locator;

import java.util.LinkedList;
import java.util.List;

/**
 * Holds the settings for choosing locators: an enabled flag, an ordered list of preferred
 * strategies, a list of fallback strategies and an optional default value. The constructor leaves
 * the settings enabled, with ten preferred strategies starting at ID and ending at XPATH_FULL, and
 * with TEXT as the only fallback. The getters return the live lists, so changes made by callers
 * alter these settings.
 */
public class LocatorSettings {
	
	private boolean enabled;
	private List<LocatorStrategy> preferredStrategies;
	private List<LocatorStrategy> fallbackStrategies;
	private String defaultValue;
	
	public LocatorSettings() {
		// Starts false, but the setEnabled(true) call below leaves a new instance enabled.
		enabled = false;
		// Linked lists keep insertion order, so the order of the add calls below is the order
		// callers see.
		preferredStrategies = new LinkedList<>();
		fallbackStrategies = new LinkedList<>();
		defaultValue = null;
		setEnabled(true);
		//add default preferredStrategies
		preferredStrategies.add(LocatorStrategy.ID);
		preferredStrategies.add(LocatorStrategy.PLACEHOLDER);
		preferredStrategies.add(LocatorStrategy.TEXT);
		preferredStrategies.add(LocatorStrategy.XPATH_ID);
		preferredStrategies.add(LocatorStrategy.PARENT_PATH);
		preferredStrategies.add(LocatorStrategy.CLASSNAME);
		preferredStrategies.add(LocatorStrategy.XPATH_CLASSNAME);
		preferredStrategies.add(LocatorStrategy.ACCESSIBILITY_LABEL);
		preferredStrategies.add(LocatorStrategy.TAG);
		// TEXT appears both in this list and in the fallback list.
		preferredStrategies.add(LocatorStrategy.XPATH_FULL);
		//add default fallbackStrategies
		fallbackStrategies.add(LocatorStrategy.TEXT);
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * The returned list and the list passed to a setter are shared by reference, not copied.
	 */
	public List<LocatorStrategy> getPreferredStrategies() {
		return preferredStrategies;
	}

	public void setPreferredStrategies(List<LocatorStrategy> preferredStrategies) {
		this.preferredStrategies = preferredStrategies;
	}

	public List<LocatorStrategy> getFallbackStrategies() {
		return fallbackStrategies;
	}

	public void setFallbackStrategies(List<LocatorStrategy> fallbackStrategies) {
		this.fallbackStrategies = fallbackStrategies;
	}

}
