package com.dalnonex.android.touchtest.locator;

/**
 * Names every locator strategy and maps each one to the string used as its key or prefix. The
 * XPath variants carry an "xpath." namespace in their full names; getStrategyName strips it to
 * form map keys, and getFullStrategyName keeps it for the "selected" field. getStrategy reverses
 * the mapping without regard to case and falls back to UNKNOWN.
 */
public enum LocatorStrategy {

	ACCESSIBILITY_LABEL("accessibilityLabel"),
	CLASSNAME("classname"),
	DEPRECATED("depricated"),
	DEFAULT("default"),
	FRAME("frame"),
	ID("id"),
	INDEX("index"),
	ISSE("isse"),
	KINDOF("kindof"),
	PARENT_PATH("parentpath"),
	PATH("path"),
	PARTIAL_TEXT("partialText"),
	PLACEHOLDER("placeholder"),
	TAG("tag"),
	TEXT("text"),
	TEXT_STARTS_WITH("textStartsWith"),
	TEXT_ENDS_WITH("textEndsWith"),
	TITLE("title"),
	TTXPATH("ttxp"),
	/**
	 * Has an empty name, so getStrategy("") returns XPATH.
	 */
	XPATH(""),
	XPATH_1("xpath.xpath_1"),
	XPATH_ID("xpath.xpath_id"),
	XPATH_CLASSNAME("xpath.xpath_classname"),
	XPATH_FULL("xpath.xpath_full"),
	LINK("link"),
	NAME("name"),
	TAGNAME("tagname"),
	UNKNOWN("unknown"),
	XPATH_POS("xpath.xpath_position");
	
	private String strategyName;
	
	LocatorStrategy(String name) {
		this.strategyName = name;
	}
	public String getStrategyName() {
		return strategyName;
	}
	/**
	 * The name must be non-null. Matching ignores case on both sides, so "ID" and "partialtext"
	 * give ID and PARTIAL_TEXT, and the first match in declaration order wins.
	 */
	public static LocatorStrategy getStrategy(String name) {
		name = name.toLowerCase();
		for (LocatorStrategy ls : LocatorStrategy.values()) {
			if (ls.getStrategyName().toLowerCase().equals(name)) {
				return ls;
			}
		}
		return LocatorStrategy.UNKNOWN;
	}
	/**
	 * A null strategy matches nothing and yields "unknown".
	 */
	public static String getFullStrategyName(LocatorStrategy strategy) {
		for (LocatorStrategy ls : LocatorStrategy.values()) {
			if (ls.equals(strategy)) {
				return ls.getStrategyName();
			}
		}
		return UNKNOWN.strategyName;
	}
	/**
	 * For example, XPATH_POS has the full name "xpath.xpath_position", which becomes
	 * "xpath_position"; names without "xpath." are returned unchanged.
	 */
	public static String getStrategyName(LocatorStrategy locatorStrategy) {
		String name = getFullStrategyName(locatorStrategy);
		if (name.contains("xpath.")) {
			return name.substring("xpath.".length());
		}
		return name;
	}
}
