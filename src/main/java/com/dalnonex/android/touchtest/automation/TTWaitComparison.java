package com.dalnonex.android.touchtest.automation;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * How a wait compares an observed value with the expected one. A specification is a plain value
 * (exact match) or starts with one of:
 * "exact:" exact match; "contains:" the value contains the rest; "glob:" a pattern with * and ?;
 * "regexp:" / "regexpi:" a regular expression found in the value (regexpi ignores case; one that
 * does not compile is taken as plain text);
 * "==", "!=", "<=", ">=", "<", ">" a comparison, numeric when both sides are numbers, else as
 * text. A null observed value (nothing found) never matches.
 */
public class TTWaitComparison {
	private enum Kind { EXACT, CONTAINS, GLOB, REGEXP, EQUAL, NOT_EQUAL, LESS_OR_EQUAL, GREATER_OR_EQUAL, LESS, GREATER }

	private static final Object[][] PREFIXES = {
		{ "exact:", Kind.EXACT }, { "contains:", Kind.CONTAINS }, { "glob:", Kind.GLOB }, { "regexpi:", Kind.REGEXP },
		{ "regexp:", Kind.REGEXP }, { "==", Kind.EQUAL }, { "!=", Kind.NOT_EQUAL }, { "<=", Kind.LESS_OR_EQUAL },
		{ ">=", Kind.GREATER_OR_EQUAL }, { "<", Kind.LESS }, { ">", Kind.GREATER },
	};

	private final String expectedValue;
	private final Kind kind;
	private final String operand;
	private final Pattern pattern;

	private TTWaitComparison(String expectedValue, Kind kind, String operand, Pattern pattern) {
		this.expectedValue = expectedValue;
		this.kind = kind;
		this.operand = operand;
		this.pattern = pattern;
	}

	public static TTWaitComparison comparisonWithExactValue(String value) {
		return new TTWaitComparison(value, Kind.EXACT, value, null);
	}

	public static TTWaitComparison comparisonWithSpecification(String specification) {
		for (Object[] prefix : PREFIXES) {
			String start = (String) prefix[0];
			if (specification.startsWith(start)) {
				Kind kind = (Kind) prefix[1];
				String operand = specification.substring(start.length());
				Pattern pattern = null;
				if (kind == Kind.REGEXP) {
					pattern = regexpPattern(operand, start.equals("regexpi:"));
				} else if (kind == Kind.GLOB) {
					pattern = globPattern(operand);
				}
				return new TTWaitComparison(specification, kind, operand, pattern);
			}
		}
		return comparisonWithExactValue(specification);
	}

	/**
	 * The specification as given, e.g. "true" or ">=3".
	 */
	public String getExpectedValue() {
		return expectedValue;
	}

	/**
	 * The observed value when it matches, else null.
	 */
	public String matchesValue(String value) {
		if (value == null) {
			return null;
		}
		boolean matches;
		switch (kind) {
			case CONTAINS:
				matches = value.contains(operand);
				break;
			case GLOB:
				matches = pattern.matcher(value).matches();
				break;
			case REGEXP:
				matches = pattern.matcher(value).find();
				break;
			case EQUAL:
				matches = compare(value) == 0;
				break;
			case NOT_EQUAL:
				matches = compare(value) != 0;
				break;
			case LESS_OR_EQUAL:
				matches = compare(value) <= 0;
				break;
			case GREATER_OR_EQUAL:
				matches = compare(value) >= 0;
				break;
			case LESS:
				matches = compare(value) < 0;
				break;
			case GREATER:
				matches = compare(value) > 0;
				break;
			default:
				matches = value.equals(operand);
				break;
		}
		return matches ? value : null;
	}

	/**
	 * The observed value against the operand: as numbers when both are numbers, else as text.
	 */
	private int compare(String value) {
		try {
			return Double.compare(Double.parseDouble(value.trim()), Double.parseDouble(operand.trim()));
		} catch (NumberFormatException e) {
			return value.compareTo(operand);
		}
	}

	/**
	 * An expression that does not compile is searched for as plain text.
	 */
	private static Pattern regexpPattern(String regexp, boolean ignoreCase) {
		int flags = ignoreCase ? Pattern.CASE_INSENSITIVE : 0;
		try {
			return Pattern.compile(regexp, flags);
		} catch (PatternSyntaxException e) {
			return Pattern.compile(Pattern.quote(regexp), flags);
		}
	}

	private static Pattern globPattern(String glob) {
		StringBuilder regex = new StringBuilder();
		StringBuilder literal = new StringBuilder();
		for (char c : glob.toCharArray()) {
			if (c == '*' || c == '?') {
				if (literal.length() > 0) {
					regex.append(Pattern.quote(literal.toString()));
					literal.setLength(0);
				}
				regex.append(c == '*' ? ".*" : ".");
			} else {
				literal.append(c);
			}
		}
		if (literal.length() > 0) {
			regex.append(Pattern.quote(literal.toString()));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL);
	}
}
