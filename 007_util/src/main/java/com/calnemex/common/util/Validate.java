/*
 * Argument checks that all end in isTrue, which throws ValidateFailException with the message; the
 * one-argument forms supply a default message.
 */
package com.calnemex.common.util;

/**
 * Argument checks: each throws a {@link ValidateFailException} when its check fails.
 */
public class Validate {

	private Validate() {
	}

	public static void isNotNull(Object pObject) {
		isNotNull(pObject, "value must not be null");
	}

	public static void isNotNull(Object pObject, String pMessage) {
		isTrue(pObject != null, pMessage);
	}

	public static void isNotEmpty(String pString) {
		isNotEmpty(pString, "value must not be empty");
	}

	public static void isNotEmpty(String pString, String pMessage) {
		// Null counts as empty here; UtilTest expects isNotEmpty(null) to throw.
		isTrue(!StringUtils.isEmpty(pString), pMessage);
	}

	public static void isPositive(int pValue) {
		// Zero and negative values fail, and the value is put into the message.
		isTrue(pValue > 0, "value must be positive: " + pValue);
	}

	public static void isNumeric(String pString) {
		// A leading minus sign is accepted, since UtilTest passes "-12".
		isTrue(StringUtils.isNumeric(pString), "value must be numeric: " + pString);
	}

	public static void isTrue(boolean pCondition, String pMessage) {
		if (!pCondition) {
			throw new ValidateFailException(pMessage);
		}
	}
}
