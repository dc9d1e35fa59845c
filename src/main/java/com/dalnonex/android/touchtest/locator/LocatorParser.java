/*
 * Turns locator text into a list of LocatorQuery steps, choosing the form from the text's prefix.
 * A leading "//" or "xpath=" produces one XPATH query and sets the xpath flag. "ttxp=" produces a
 * chain of class-name queries split on "//", with "//" recorded as the separator. Anything else
 * produces one prefixed query such as "id=btn". Callers read the source, the separator, isXPath
 * and the queries from the returned parser.
 */
package com.dalnonex.android.touchtest.locator;

import com.dalnonex.android.touchtest.TTLog;

import java.util.LinkedList;
import java.util.List;

public class LocatorParser {
	
	private String separator;
	private String source;
	private boolean xpath;
	private List<LocatorQuery> queries;
	
	public LocatorParser() {
		this.queries = new LinkedList<LocatorQuery>();
	}
	
	/**
	 * The query must be non-null, because it is trimmed first. The "ttxp=" branch does not set the
	 * xpath flag, so isXPath stays false for it.
	 */
	public static LocatorParser parse(String query) {
		
		query = query.trim();
		
        LocatorParser parser = new LocatorParser();
        TTLog.log("Locator (1): " + query);
        parser.setSource(query);
        
        if (query.startsWith("//")) {
        	// We have an xpath expression
        	parser.setXPath(true);
        	parser.setSeparator(null);
        	
        	LocatorQuery lQuery = LocatorQuery.ofXPath(query);
        	if (lQuery != null) {
        		parser.addQuery(lQuery);
        	}
        }
        else if (query.startsWith("xpath=")) {
        	// We have an xpath expression
        	String[] parts = query.split("=", 2);
        	
        	parser.setXPath(true);
        	parser.setSeparator(null);
        	
        	// The split uses a limit of two, so any "=" inside the expression survives:
        	// "xpath=//a[@b='c=d']" keeps "//a[@b='c=d']".
        	LocatorQuery lQuery = LocatorQuery.ofXPath(parts[1]);
        	if (lQuery != null) {
        		parser.addQuery(lQuery);
        	}
        }
        else if (query.startsWith("ttxp=")) {
        	// We have a TouchTest XPath expression
        	query = query.replace("ttxp=", "");
        	parser.setSeparator("//");
        	
        	String value = query;
        	// Without the leading "//" the text is split as is; stripping it first keeps split
        	// from yielding an empty first class name.
        	if (!value.startsWith("//")) {
        		TTLog.log("No leading double slash");
        	} else {
        		value = value.substring(2);
        	}
        	
        	// For example, "ttxp=//LinearLayout//Button[2]" becomes "LinearLayout//Button[2]",
        	// which gives two CLASSNAME queries, the second with value "Button" and index 2.
        	String[] queryParts = value.split("//");
        	
        	for (String qPart : queryParts) {
        		LocatorQuery lQuery = LocatorQuery.ofClassName(qPart);
        		parser.addQuery(lQuery);
        	}
        }
        else {
        	// We are dealing with some other locator type
        	parser.setSeparator(null);
        	// Text with no recognised prefix is handled by ofPrefixed, which falls back to DEFAULT
        	// when there is no "=".
        	LocatorQuery lQuery = LocatorQuery.ofPrefixed(query);
        	if (lQuery != null) {
        		parser.addQuery(lQuery);
        	}
        }
        
        return parser;
	}
	
	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public List<LocatorQuery> getQueries() {
		return queries;
	}

	public void setQueries(List<LocatorQuery> queries) {
		this.queries = queries;
	}

	public void addQuery(LocatorQuery query) {
		this.queries.add(query);
	}

	public boolean isXPath() {
		return xpath;
	}

	public void setXPath(boolean xpath) {
		this.xpath = xpath;
	}
}
