/*
 * Declares file-name matching, with and without a full-path flag, plus an emptiness check.
 */
package com.calnemex.common.util;

public interface IFileFilter {
	boolean matches(String fileName, boolean isFullPath);
	boolean matches(String fileName);
	boolean isEmpty();
}
