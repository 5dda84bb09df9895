package com.star.common.utils;

public class StringUtils {
	public static boolean isNull(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * The value left-padded with zeros to the given length.
	 */
	public static String getString(long value, int length) {
		return String.format("%0" + length + "d", value);
	}
}
