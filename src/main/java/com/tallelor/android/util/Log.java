package com.tallelor.android.util;

/**
 * android.util.Log with a tag taken from a String, a Class or an object's class.
 */
public class Log {
	public static void d(Object tag, String msg) {
		android.util.Log.d(tag(tag), msg);
	}

	public static void i(Object tag, String msg) {
		android.util.Log.i(tag(tag), msg);
	}

	public static void e(Object tag, String msg) {
		android.util.Log.e(tag(tag), msg);
	}

	public static void v(Object tag, String msg) {
		android.util.Log.v(tag(tag), msg);
	}

	private static String tag(Object tag) {
		if (tag instanceof String) {
			return (String) tag;
		}
		if (tag instanceof Class) {
			return ((Class<?>) tag).getSimpleName();
		}
		return tag.getClass().getSimpleName();
	}
}
