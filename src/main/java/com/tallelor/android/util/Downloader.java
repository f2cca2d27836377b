package com.tallelor.android.util;

import java.io.InputStream;
import java.util.Map;

public class Downloader {
	public static String getURLFilename(String url) {
		return null;
	}

	public static InputStream getURLInputStream(String url) {
		return null;
	}

	public static boolean downloadUrl(String url, String dir, String filename, Map<String, String> titleAuthor) {
		return false;
	}
}
