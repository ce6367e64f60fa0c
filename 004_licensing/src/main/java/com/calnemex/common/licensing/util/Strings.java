/*
 * Small string helpers that build padding from TAB and change the case of a first letter.
 */
package com.calnemex.common.licensing.util;

public class Strings {
	public static final String TAB = " ";
	public static final String EMPTY = "";
	public static final String DASH = "-";

	/**
	 * TAB is one space, so tab(3) returns three spaces, and a count of zero or less returns the
	 * empty string.
	 */
	public static String tab(int tabs) {
		String tab = EMPTY;
		for (int i = 0; i < tabs; i++) {
			tab += TAB;
		}
		return tab;
	}

	public static String surroundWithTab(String s, int tabs) {
		String tab = EMPTY;
		for (int i = 0; i < tabs; i++) {
			tab += TAB;
		}
		return tab + s + tab;
	}

	/**
	 * Null and empty input come back unchanged, while "abc" becomes "Abc"; the case change uses
	 * the default locale.
	 */
	public static String firstLetterToCapitalCase(String string) {
		if (string != null && !string.isEmpty()) {
			return new StringBuilder().append(string.charAt(0)).toString()
					.toUpperCase() + string.substring(1);
		} else {
			return string;
		}
	}

	public static String firstLetterToLowerCase(String string) {
		if (string != null && !string.isEmpty()) {
			return new StringBuilder().append(string.charAt(0)).toString()
					.toLowerCase() + string.substring(1);
		} else {
			return string;
		}
	}
}
