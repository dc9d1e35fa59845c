/*
 * Represents one search step: a strategy and a value, plus an optional bracketed suffix that
 * parseIndex splits off the value. A bracketed number becomes a numeric index, and any other
 * bracket text becomes a nested prefixed sub-query. The class-name and prefixed factories run
 * parseIndex, while ofXPath leaves the expression whole so its brackets stay part of the XPath.
 */
package com.dalnonex.android.touchtest.locator;

import com.dalnonex.android.touchtest.TTLog;

public class LocatorQuery {

	private LocatorStrategy strategy;
	private String value;
	
	/**
	 * Holds the raw text between the brackets; exactly one of index or subQuery is set from it
	 * once parsing succeeds.
	 */
	private String indexExpression;
	private Integer index;
	private LocatorQuery subQuery;
	
	public LocatorQuery() {
		this.strategy = LocatorStrategy.UNKNOWN;
		this.value = null;
		this.indexExpression = null;
		this.index = null;
		this.subQuery = null;
	}
	
	public static LocatorQuery ofClassName(String className) {
		LocatorQuery query = new LocatorQuery();
		query.setStrategy(LocatorStrategy.CLASSNAME);
		query.setValue(className);
		query.parseIndex();
		return query;
	}
	
	public static LocatorQuery ofXPath(String xpathValue) {
		LocatorQuery query = new LocatorQuery();
		query.setStrategy(LocatorStrategy.XPATH);
		query.setValue(xpathValue);
		return query;
	}
	
	public static LocatorQuery ofPrefixed(String queryValue) {
		LocatorQuery query = new LocatorQuery();
		// Splits on every "=", so only the text between the first and second "=" becomes the
		// value. A trailing empty part is dropped, so "id=" gives one part and falls to DEFAULT
		// with value "id=".
		String locatorParts[] = queryValue.split("=");
		if (locatorParts.length > 1) {
			String prefix = locatorParts[0].toLowerCase();
			String queryVal = locatorParts[1];
			
			// The prefix is lower-cased and looked up; an unrecognised prefix yields UNKNOWN.
			query.setStrategy(LocatorStrategy.getStrategy(prefix));
			query.setValue(queryVal);
		}
		else {
			query.setStrategy(LocatorStrategy.DEFAULT);
			query.setValue(queryValue);
		}
		query.parseIndex();
		return query;
	}
	
	public boolean hasIndexExpression() {
		return indexExpression != null;
	}
	
	public boolean hasNumericIndex() {
		// A value of -1 can only come from a literal "[-1]" or from setIndex, and it counts as
		// having no numeric index.
		return (indexExpression != null && index != null && index != -1);
	}
	
	public boolean hasSubQuery() {
		return subQuery != null;
	}
	
	/**
	 * Requires a non-null value. The fields are reset first so repeated calls leave no stale
	 * result. Parsing proceeds only with exactly one '[' and one ']' after it, so "a[1][2]" is
	 * left unchanged without a log.
	 */
	public void parseIndex() {
		int firstOpenBracketIndex = this.value.indexOf('[');
		int lastOpenBracketIndex = this.value.lastIndexOf('[');
		
		indexExpression = null;
		index = null;
		subQuery = null;
		
		if (firstOpenBracketIndex >= 0 && lastOpenBracketIndex == firstOpenBracketIndex) {
			int lastClosingBracketIndex = this.value.lastIndexOf(']');
			int firstClosingBracketIndex = this.value.indexOf(']');
			
			
			// "Button[2]" gives index 2 and value "Button". "Button[text=OK]" gives a TEXT
			// sub-query for "OK". Any text after ']' is dropped along with the brackets.
			if (lastClosingBracketIndex >= 0 && lastClosingBracketIndex > firstOpenBracketIndex
					&& lastClosingBracketIndex == firstClosingBracketIndex) {
				
				// Extract the index expression from between the brackets, e.g. "[2]" or "[text=Hello]"
				this.indexExpression = this.value.substring(firstOpenBracketIndex + 1, lastClosingBracketIndex);
				
				try {
					this.index = Integer.valueOf(indexExpression);
				}
				catch (NumberFormatException e) {
					// The sub-query's own parseIndex sees no brackets, since the outer brackets
					// were already removed, so nesting stops at one level.
					this.subQuery = LocatorQuery.ofPrefixed(indexExpression);
				}
				
				// Remove the brackets and everything following this value, so that we
				// know what to search the view hierarchy for
				this.value = this.value.substring(0, firstOpenBracketIndex);
			}
			else {
				TTLog.log("The query value \"" + this.value + "\" could not be parsed (has an open bracket, but no closing bracket).");
			}
		}
	}
	
	public LocatorStrategy getStrategy() {
		return strategy;
	}

	public void setStrategy(LocatorStrategy strategy) {
		this.strategy = strategy;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getIndexExpression() {
		return indexExpression;
	}

	public void setIndexExpression(String indexExpression) {
		this.indexExpression = indexExpression;
	}

	public Integer getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public LocatorQuery getSubQuery() {
		return subQuery;
	}
	
	public void setSubQuery(LocatorQuery subQuery) {
		this.subQuery = subQuery;
	}
}
