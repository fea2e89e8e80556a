/*
 * Formats the current time with a shared SimpleDateFormat, locking on the formatter because
 * SimpleDateFormat is not thread-safe.
 */
package com.solronor.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static final SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static String getDateString(SimpleDateFormat format) {
		synchronized (format) {
			return format.format(new Date());
		}
	}
}
