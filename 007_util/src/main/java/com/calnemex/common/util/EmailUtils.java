/*
 * Checks e-mail address syntax with the shared default EmailValidator of Apache Commons Validator.
 */
package com.calnemex.common.util;

import org.apache.commons.validator.routines.EmailValidator;

/**
 * E-mail address checks.
 */
public class EmailUtils {

	private EmailUtils() {
	}

	public static boolean isSimpleEmailAddress(String pEmailAddress) {
		return EmailValidator.getInstance().isValid(pEmailAddress);
	}
}
