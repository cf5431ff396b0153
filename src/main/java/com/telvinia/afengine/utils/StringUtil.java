package com.telvinia.afengine.utils;

import java.util.List;

public final class StringUtil {

	/**
	 * True for null and for "".
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * The items with sep between them, e.g. [1, 2, 3] and "," give "1,2,3".
	 */
	public static String join(List<String> items, String sep) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			if (i > 0) {
				result.append(sep);
			}
			result.append(items.get(i));
		}
		return result.toString();
	}

	/**
	 * Makes text safe inside a single-quoted SQL literal by doubling each quote, e.g. it's
	 * becomes it''s, which MySQL and SQLite both read back as it's.
	 */
	public static String mySQLEscape(String value) {
		return value.replace("'", "''");
	}

	/**
	 * Two lowercase hex digits per byte, with sep between bytes when it is not null.
	 */
	public static String hex(byte[] bytes, String sep) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0 && sep != null) {
				result.append(sep);
			}
			result.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
		}
		return result.toString();
	}

	/**
	 * s written count times, e.g. ("?", 3) gives "???".
	 */
	public static String repeatedString(String s, int count) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < count; i++) {
			result.append(s);
		}
		return result.toString();
	}
}
