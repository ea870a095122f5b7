package com.norlelor.wms.core.util;

import org.apache.commons.lang.StringUtils;

/**
 * String helpers.
 */
public class StringUtil {

	/**
	 * @return true when the string is null, empty or whitespace only
	 */
	public static boolean isBlank(String str) {
		return StringUtils.isBlank(str);
	}

	public static boolean isNotBlank(String str) {
		return StringUtils.isNotBlank(str);
	}
}
