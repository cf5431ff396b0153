/*
 * Reflection and text helpers: builds an object from a class name via its public one-String
 * constructor, renders any value as text by its runtime type, and hex-encodes a string's
 * characters.
 */
package com.telvinia.afengine.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

public final class ClassUtils {

	public static Object createClass(String className, String value)
			throws ClassNotFoundException, SecurityException,
			NoSuchMethodException, IllegalArgumentException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException {

		Class<?> classType = Class.forName(className);
		// Needs a public constructor taking exactly one String; errors thrown by that constructor
		// arrive wrapped in InvocationTargetException.
		Constructor<?> classConstructor = classType
				.getConstructor(new Class[] { String.class });
		Object classObject = classConstructor
				.newInstance(new Object[] { value });

		return classObject;
	}

	public static String getString(Object value, String format) {

		String result = "";
		// A date formatting failure is printed and leaves the empty result, as does a null value.
		if (value instanceof Date) {
			try {
				result = TimeUtil.dateToString((Date) value, format);
			} catch (Exception e) {
				System.err.println("Error:" + e);
			}
		} else if (value instanceof byte[]) {
			result = StringUtil.hex((byte[]) value, null);
		} else if (value instanceof String) {
			result = new String((String) value);
		} else if (value != null) {
			result = value.toString();
		}
		return result;
	}

	// Four lowercase hex digits per character
	public static String getHex(String arg) {
		String result = "";
		for (int i = 0; i < arg.length(); i++) {
			// Adding 0x10000 forces five hex digits so substring(1) keeps leading zeros, e.g. A
			// (0x41) gives 10041, then 0041.
			result += Integer.toString((arg.charAt(i) & 0xffff) + 0x10000, 16)
					.substring(1);
		}
		return result;
	}

}
