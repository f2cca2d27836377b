package com.tallelor.android.util;

public class Log {
	public static void d(Object tag, String msg) {
	}

	public static void i(Object tag, String msg) {
	}

	public static void e(Object tag, String msg) {
	}

	public static void v(Object tag, String msg) {
	}
}
