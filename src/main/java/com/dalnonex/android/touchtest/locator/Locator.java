/*
 * Holds one UI element locator: a selected strategy, a map of strategy-name to value for ordinary
 * strategies, a separate map for the XPath variants, and the View that was matched. A locator is
 * built in one of three ways: by parse from locator text, with a JSON object read by fromJson and
 * anything else kept raw as DEPRECATED, or step by step through addLocator and updateLocator.
 * toJson writes the same "selected"/"locators" shape back, nesting the XPath map under "xpath".
 * getPrimaryValue and getValueFor read the stored values back for the selected or a given
 * strategy.
 */
package com.dalnonex.android.touchtest.locator;

import android.view.View;

import com.dalnonex.android.touchtest.TTLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class Locator {
	
    public static final String INTERNAL_XPATH_ID = "__internal_xpath_id__";
    
	String rawLocator;
	/**
	 * Starts as UNKNOWN; addLocator replaces it only while it is still UNKNOWN, so the first
	 * strategy added stays selected unless updateLocator or setStrategy changes it.
	 */
	private LocatorStrategy strategy = LocatorStrategy.UNKNOWN;
	/**
	 * Keys are short names from LocatorStrategy.getStrategyName, e.g. "id" or "text"; a repeated
	 * key overwrites the earlier value.
	 */
	private Map<String, String> locators = new HashMap<String, String>();
	/**
	 * Keys have the "xpath." prefix stripped, so XPATH_ID is stored under "xpath_id".
	 */
	private Map<String, String> xpathLocators = new HashMap<String, String>();
	private View view;
	private View parentView;
	private String displayName;
	
	/**
	 * A DEPRECATED locator keeps the text verbatim in rawLocator and leaves both maps empty; null
	 * is stored as null.
	 */
	public static Locator fromRawValue(String value) {
		Locator locator = new Locator();
		locator.strategy = LocatorStrategy.DEPRECATED;
		locator.rawLocator = value;
		return locator;
	}
	
	public static Locator parse(String value) {
		// Only text starting with "{" is tried as JSON; any exception, including malformed JSON,
		// falls back to the raw form instead of failing.
		if (value != null && value.startsWith("{")) {
			try {
				return Locator.fromJson(value);
			} catch (Exception e) {
				TTLog.log("Invalid JSON string received as locator value: " + value);
				return Locator.fromRawValue(value);
			}
		} else {
			return Locator.fromRawValue(value);
		}
	}

	/**
	 * Expects "selected" to hold a full strategy name and "locators" to hold an object. The
	 * "xpath" key, matched case-insensitively, is itself an object whose entries go to
	 * xpathLocators. For example,
	 * {"selected":"xpath.xpath_id","locators":{"id":"btn","xpath":{"xpath_id":"//x"}}} gives
	 * strategy XPATH_ID, locators {id=btn} and xpathLocators {xpath_id=//x}.
	 */
	protected static Locator fromJson(String jsonText) throws com.dalnonex.json.JsonException {
		com.dalnonex.json.JsonObject lData = new com.dalnonex.json.JsonObject(jsonText);
		String selectedStrategy = lData.getString("selected");
		Locator locator = new Locator();
		locator.setStrategy(LocatorStrategy.getStrategy(selectedStrategy));
		
		com.dalnonex.json.JsonObject locs = new com.dalnonex.json.JsonObject(lData.getString("locators"));
		Iterator<String> strategies = locs.keys();
		while (strategies.hasNext()) {
			String strategyName = strategies.next();
			if (strategyName.equalsIgnoreCase("xpath")) {
				com.dalnonex.json.JsonObject xpaths = new com.dalnonex.json.JsonObject(
						locs.getString(strategyName));
				Iterator<String> xpathStrategies = xpaths.keys();
				while (xpathStrategies.hasNext()) {
					String xpathStrategyName = xpathStrategies.next();
					String xpathStrategyValue = xpaths
							.getString(xpathStrategyName);
					locator.xpathLocators.put(xpathStrategyName,
							xpathStrategyValue);
				}
			} else {
				String strategyValue = locs.getString(strategyName);
				locator.locators.put(strategyName, strategyValue);
			}
		}
		return locator;
	}

	public void addLocator(View view, String locatorValue, LocatorStrategy locatorStrategy) {
		// Strips a leading "text=" from TEXT values, so "text=OK" is stored as "OK"; other
		// strategies are stored as given.
		if (locatorStrategy == LocatorStrategy.TEXT) {
			String prefix = LocatorStrategy.getStrategyName(locatorStrategy) + "=";
			if (locatorValue.startsWith(prefix)) {
				locatorValue = locatorValue.substring(prefix.length());
				TTLog.log("DEBUG locatorValue[1] " + locatorValue);
			}
		}
		if (this.strategy == LocatorStrategy.UNKNOWN) {
			this.strategy = locatorStrategy;
		}
		
		switch (locatorStrategy) {
		case XPATH:
		case XPATH_1:
		case XPATH_ID:
		case XPATH_CLASSNAME:
		case XPATH_FULL:
		case XPATH_POS:
			this.xpathLocators.put(LocatorStrategy.getStrategyName(locatorStrategy), locatorValue);
			break;
		default:
			this.locators.put(LocatorStrategy.getStrategyName(locatorStrategy), locatorValue);
			break;
		}

		// Every call replaces the stored View, even when the locator is not the selected one.
		setView(view);
	}

	/**
	 * Unlike addLocator, always makes the given strategy the selected one.
	 */
	public void updateLocator(View view, String locatorValue, LocatorStrategy locatorStrategy) {
		addLocator(view, locatorValue, locatorStrategy);
		this.strategy  =locatorStrategy;
	}

	/**
	 * Returns false for CLASSNAME, XPATH, XPATH_FULL and UNKNOWN; every other strategy, DEPRECATED
	 * included, counts as specific.
	 */
	public boolean isSpecific() {
		if (strategy == LocatorStrategy.CLASSNAME ||
				strategy == LocatorStrategy.XPATH ||
				strategy == LocatorStrategy.XPATH_FULL ||
				strategy == LocatorStrategy.UNKNOWN) {
			return false;
		}
		return true;
	}

	public boolean hasLocator(LocatorStrategy strategy) {
		// Checks only the non-XPath map, so this returns false for an XPath variant even when one
		// is stored.
		if (locators.containsKey(LocatorStrategy.getStrategyName(strategy))) {
			return true;
		}
		return false;
	}

	public String getPrimaryValue() {
		String locatorValue;
		// DEPRECATED returns the raw text. DEFAULT, ISSE and the XPath variants return the bare
		// value. Every other strategy returns "name=value", e.g. ID with "btn" gives "id=btn", and
		// a missing value gives "id=null".
		switch (strategy) {
		case DEPRECATED:
			locatorValue = rawLocator;
			break;
		case DEFAULT:
		case ISSE:
			locatorValue = locators.get(LocatorStrategy.getStrategyName(strategy));
			break;
		case XPATH:
		case XPATH_1:
		case XPATH_ID:
		case XPATH_CLASSNAME:
		case XPATH_FULL:
		case XPATH_POS:
			locatorValue = xpathLocators.get(LocatorStrategy.getStrategyName(strategy));
			break;
		default:
			locatorValue = locators.get(LocatorStrategy.getStrategyName(strategy));
			locatorValue = new String(LocatorStrategy.getStrategyName(strategy) + "=" + locatorValue);
			break;
		}
		return locatorValue;
	}

	public String toJson() {
		Map<String, Object> json;
		Map<String, Object> allLocs = new HashMap<String, Object>();
		allLocs.putAll(locators);
		// The "xpath" entry is always written, even when the XPath map is empty.
		allLocs.put("xpath", new JSONObject(xpathLocators));
		switch (strategy) {
		case DEPRECATED:
			// A DEPRECATED locator serialises to its raw text rather than to JSON, which parse
			// turns back into a DEPRECATED locator.
			return getPrimaryValue();
		default:
			// Uses the full name, e.g. "xpath.xpath_id", which fromJson maps back to the same
			// strategy through LocatorStrategy.getStrategy.
			String strategyName = LocatorStrategy.getFullStrategyName(strategy);
			json = new HashMap<String, Object>();
			json.put("selected", strategyName);
			json.put("locators", new JSONObject(allLocs));
			try {
				return new JSONObject(json).toString();
			} catch (Exception e) {
				TTLog.log("Unable to convert Locator object to JSON string.", e);
				return getPrimaryValue();
			}
		}
	}
	
	/**
	 * Ordinary entries come out as "key=value" and XPath entries as the bare expression; the order
	 * follows HashMap iteration and is not fixed.
	 */
	public List<String> getLocatorStrings() {
		List<String> strings = new ArrayList<String>();
		for (Map.Entry<String, String> entry : locators.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			strings.add(new String(key + "=" + value));
		}
		for (Map.Entry<String, String> entry : xpathLocators.entrySet()) {
			strings.add(entry.getValue());
		}
		return strings;
	}
	
	public String getValueFor(LocatorStrategy strategy){
		String value = null;
		if(strategy == LocatorStrategy.DEPRECATED){
			// For raw text, the value is the part after "=" only when splitting gives exactly two
			// parts: "id=btn" gives "btn", while "a=b=c" or text with no "=" returns the whole raw
			// string, and null stays null.
			String[] deprecValue = rawLocator == null ? new String[0] : rawLocator.split("=");
			value = deprecValue.length==2?deprecValue[1]:rawLocator;
		} else {
			// Any other strategy reads the map that addLocator writes it to, so a key that was
			// never added gives null.
			value = isXPathStrategy(strategy)?
					xpathLocators.get(LocatorStrategy.getStrategyName(strategy)):
						locators.get(LocatorStrategy.getStrategyName(strategy));
		}
		return value;
	}

	private boolean isXPathStrategy(LocatorStrategy strategy) {
		switch (strategy) {
		case XPATH:
		case XPATH_1:
		case XPATH_ID:
		case XPATH_CLASSNAME:
		case XPATH_FULL:
		case XPATH_POS:
			return true;
		default:
			return false;
		}
	}

	public LocatorStrategy getStrategy() {
		return strategy;
	}

	public void setStrategy(LocatorStrategy strategy) {
		this.strategy = strategy;
	}

	/**
	 * The getters return the live maps, and the setters keep the caller's map reference, so
	 * changes on either side are shared.
	 */
	public Map<String, String> getLocators() {
		return locators;
	}

	public void setLocators(Map<String, String> locators) {
		this.locators = locators;
	}

	public Map<String, String> getXpathLocators() {
		return xpathLocators;
	}

	public void setXpathLocators(Map<String, String> xpathLocators) {
		this.xpathLocators = xpathLocators;
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public View getParentView() {
		return parentView;
	}

	public void setParentView(View parentView) {
		this.parentView = parentView;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	public String getDisplayName() {
		return this.displayName;
	}

}
