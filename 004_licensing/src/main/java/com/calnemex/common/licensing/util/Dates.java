/*
 * Formats epoch milliseconds as day, full month name and year, with or without 24-hour time, using
 * the default locale and time zone.
 */
package com.calnemex.common.licensing.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Dates {
	public static final SimpleDateFormat SIMPLE_DATEFORMAT = new SimpleDateFormat("dd MMMMM yyyy HH:mm");

	public static final SimpleDateFormat SIMPLE_DATEFORMAT_NO_MIN = new SimpleDateFormat("dd MMMMM yyyy");

	public static String toLocalTime(Long d) {
		return SIMPLE_DATEFORMAT.format(new Date(d));
	}

	public static String toLocalTimeNoMinutes(Long d) {
		return SIMPLE_DATEFORMAT_NO_MIN.format(new Date(d));
	}

}
