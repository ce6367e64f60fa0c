/*
 * Writes errors at ERROR severity to the Eclipse platform log of the bundle containing this class,
 * and echoes them to standard error.
 */
package com.calnemex.common.licensing.util;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class LicensingLogger {
	
	/**
	 * The log entry's message is the throwable's own message, which may be null.
	 */
	public static void log(Throwable e) {
		Platform.getLog(getBundle())
				.log(new Status(Status.ERROR, getBundle().getSymbolicName(), e.getMessage(), e));
		e.printStackTrace();
	}

	private static Bundle getBundle() {
		return FrameworkUtil.getBundle(LicensingLogger.class);
	}

	/**
	 * Uses msg instead of the throwable's message and also prints msg to standard error.
	 */
	public static void log(Throwable e, String msg) {
		Platform.getLog(getBundle())
				.log(new Status(Status.ERROR, getBundle().getSymbolicName(), msg, e));
		System.err.println(msg);
		e.printStackTrace();
	}

	public static void log(String msg) {
		Platform.getLog(getBundle())
				.log(new Status(Status.ERROR, getBundle().getSymbolicName(), msg));
		System.err.println(msg);
	}


}
