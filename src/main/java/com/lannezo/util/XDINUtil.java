package com.lannezo.util;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time helpers.
 */
public class XDINUtil {

	public static Timestamp getCurrentTimestampSQL() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * @return the current date and time as yyyy-MM-dd HH:mm:ss
	 */
	public static String getDateTimeAsString() {
		return getDateTimeAsStringWithPattern(new Date(), "yyyy-MM-dd HH:mm:ss");
	}

	public static String getDateTimeAsStringWithPattern(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}
}
