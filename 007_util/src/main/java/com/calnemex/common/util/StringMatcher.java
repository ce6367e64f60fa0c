package com.calnemex.common.util;

/**
 * Matches a string against a filter with the wildcards <code>*</code> (any characters) and
 * <code>?</code> (one character). A null string never matches.
 */
public class StringMatcher {

	private final org.eclipse.core.text.StringMatcher fMatcher;

	public StringMatcher(String pFilter, boolean pIgnoreCase, boolean pIgnoreWildCards) {
		fMatcher = new org.eclipse.core.text.StringMatcher(pFilter, pIgnoreCase, pIgnoreWildCards);
	}

	public boolean match(String pText) {
		return pText != null && fMatcher.match(pText);
	}
}
