/*
 * Static logging front end with two switches. Errors always pass, warnings need the warning flag,
 * and info needs the info flag. Messages that pass go to the platform log of the calling class's
 * bundle when the platform was running at class load, otherwise to standard out or err. Written
 * messages are also appended to an in-memory session log. Most public log methods catch any
 * failure and fall back to recording the message in the session log or printing it.
 */
package com.calnemex.chat.core;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

public class ChatLog {

	/**
	 * Read once at class load; a platform that starts or stops later is not noticed.
	 */
	private static boolean fIsPlatformRunning = Platform.isRunning();
	/**
	 * Both flags start off, so only errors get through until a setter enables more.
	 */
	private static boolean fInfoLogging = false;
	private static boolean fWarningLogging = false;
	/**
	 * Lives as long as the class; getSessionLog hands out this same list.
	 */
	private static List<String> fSessionLog = new LinkedList<>();

	public static void logError(Class<?> logClass, String message) {
		try {
			logMessage(IStatus.ERROR, logClass, message);
		} catch (Exception e) {
			logException(message, e);
		}
	}

	private static void logException(String message, Exception e) {
		try {
			addToSessionLog(message);
			addToSessionLog(e.getMessage());
		} catch (Exception e2) {
			System.err.println(message);
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
	}

	public static void logInfo(Class<?> logClass, String message) {
		try {
			logMessage(IStatus.INFO, logClass, message);
		} catch (Exception e) {
			logException(message, e);
		}
	}

	public static void logWarn(Class<?> logClass, String message) {
		try {
			logMessage(IStatus.WARNING, logClass, message);
		} catch (Exception e) {
			logException(message, e);
		}
	}

	/**
	 * Info logging implies warning logging. Turning it on enables warnings and records the change.
	 */
	public static void setInfoLogging(Class<?> logClass, boolean pInfoLogging) {
		fInfoLogging = pInfoLogging;
		// Switching info off leaves the warning flag as it is and writes no message.
		if (fInfoLogging) {
			setWarningLogging(logClass, true);
			forceLog(IStatus.INFO, logClass, "Log level set to Info", null);
		}
	}

	/**
	 * Turning warnings off also turns info off, since info implies warnings. The level message
	 * goes through forceLog so it is written whatever the new level. When reached from
	 * setInfoLogging(true), info is already set, so this writes nothing and the caller logs "Info"
	 * instead.
	 */
	public static void setWarningLogging(Class<?> logClass, boolean pWarningLogging) {
		fWarningLogging = pWarningLogging;
		if (!pWarningLogging) {
			setInfoLogging(logClass, false);
		}
		if (!fWarningLogging) {
			forceLog(IStatus.INFO, logClass, "Log level set to Error", null);
		} else if (!fInfoLogging) {
			forceLog(IStatus.INFO, logClass, "Log level set to Warn", null);
		}
	}

	public static void logError(Class<?> logClass, String message, Throwable exception) {
		try {
			logThrowable(IStatus.ERROR, logClass, message, exception);
		} catch (Exception e) {
			logException(message, e);
		}
	}

	private static void logMessage(int pType, Class<?> logClass, String message) {
		logThrowable(pType, logClass, message, null);
	}

	/**
	 * Warning and info messages are dropped here when their flag is off; any other status type
	 * passes through.
	 */
	private static void logThrowable(int pType, Class<?> logClass, String message, Throwable exception) {
		if (pType == IStatus.WARNING) {
			if (!fWarningLogging) {
				return;
			}
		}
		if (pType == IStatus.INFO) {
			if (!fInfoLogging) {
				return;
			}
		}
		forceLog(pType, logClass, message, exception);
	}

	/**
	 * Bypasses the level filter. Under the platform the exception goes into the Status; if the
	 * bundle lookup or logging throws, only the prefixed message is printed, without the
	 * exception.
	 */
	private static void forceLog(int pType, Class<?> logClass, String message, Throwable exception) {
		if (fIsPlatformRunning) {
			try {
				Bundle bundle = FrameworkUtil.getBundle(logClass);
				Status status = new Status(pType, bundle.getSymbolicName(), message, exception);
				Platform.getLog(bundle).log(status);
				addToSessionLog(status.getMessage());
			} catch (Exception e) {
				System.err.println(prepMessage(logClass, message));
			}
		} else {
			if (pType == IStatus.ERROR) {
				System.err.println(prepMessage(logClass, message));
			} else {
				System.out.println(prepMessage(logClass, message));
			}
			if (exception != null) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Prefixes the local ISO date-time and the class's simple name, so a message "x" from Chat
	 * becomes "<date-time> - Chat: x". Also appends the result to the session log.
	 */
	private static String prepMessage(Class<?> logClass, String message) {
		try {
			LocalDateTime now = LocalDateTime.now();
			DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE_TIME;
			String formattedDate = now.format(formatter);
			message = formattedDate + " - " + logClass.getSimpleName() + ": " + message;
			addToSessionLog(message);
			return message;
		} catch (Exception e) {
			e.printStackTrace();
			addToSessionLog(e.getMessage());
			addToSessionLog(message);
			return message;
		}
	}

	private static boolean addToSessionLog(String message) {
		// Recreates the list if it was ever cleared to null, so appending cannot fail for that
		// reason.
		if (fSessionLog == null) {
			fSessionLog = new LinkedList<>();
		}
		return fSessionLog.add(message);
	}

	/**
	 * Unlike the other public log methods, a failure here only prints the message and leaves the
	 * session log untouched.
	 */
	public static void logWarn(Class<?> logClass, String message, Throwable exception) {
		try {
			logThrowable(IStatus.WARNING, logClass, message, exception);
		} catch (Exception e) {
			System.err.println(message);
		}
	}

	public static List<String> getSessionLog() {
		return fSessionLog;
	}

	public static boolean isInfoLogging() {
		return fInfoLogging;
	}

	public static boolean isWarningLogging() {
		return fWarningLogging;
	}

}
