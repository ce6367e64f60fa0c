package com.calnemex.common.util;

/**
 * Thrown by {@link Validate} when a check fails.
 */
public class ValidateFailException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ValidateFailException(String pMessage) {
		super(pMessage);
	}
}
