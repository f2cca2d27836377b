/*
 * Helpers over java.net. One probes a URL for a file name or a server error, one opens a raw
 * stream, one copies a URL's body to a file and checks its length, and readText reads a whole
 * stream into a string.
 */
package com.tallelor.android.util;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.Scanner;

/**
 * Fetches books and ACSM tokens from http(s) and file: URLs.
 */
public class Downloader {
	/**
	 * The name a download is saved under, a text with "ERROR:" and the server's message when the
	 * server answers an error, or null when nothing answers.
	 */
	public static String getURLFilename(String url) {
		String name = Uri.parse(url).getLastPathSegment();
		try {
			URLConnection conn = new URL(url).openConnection();
			if (!(conn instanceof HttpURLConnection)) {
				return new File(Uri.parse(url).getPath()).exists() ? name : null;
			}
			HttpURLConnection http = (HttpURLConnection) conn;
			int status = http.getResponseCode();
			if (status >= 400) {
				String body = http.getErrorStream() != null ? readText(http.getErrorStream()) : "";
				name = "ERROR: " + (body.length() != 0 ? body : http.getResponseMessage());
			} else {
				String disposition = http.getHeaderField("Content-Disposition");
				if (disposition != null && disposition.contains("filename=")) {
					// Takes the text after "filename=" (9 characters) up to the first ';' and
					// drops the quotes: attachment; filename="book.epub"; size=1 gives book.epub.
					// Without the header, the URL's last path segment stays.
					name = disposition.substring(disposition.indexOf("filename=") + 9).split(";")[0].replace("\"", "").trim();
				}
			}
			http.disconnect();
			return name;
		} catch (IOException e) {
			Log.e("Downloader", "getURLFilename: " + e);
			return null;
		}
	}

	public static InputStream getURLInputStream(String url) {
		try {
			return new URL(url).openStream();
		} catch (IOException e) {
			Log.e("Downloader", "getURLInputStream: " + e);
			return null;
		}
	}

	/**
	 * Writes the body of url to dir/filename. True only when the whole body was written.
	 */
	public static boolean downloadUrl(String url, String dir, String filename, Map<String, String> titleAuthor) {
		try {
			URLConnection conn = new URL(url).openConnection();
			InputStream in = conn.getInputStream();
			new File(dir).mkdirs();
			OutputStream out = new FileOutputStream(new File(dir, filename));
			long written = 0;
			byte[] buffer = new byte[8192];
			int count;
			try {
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					written += count;
				}
			} finally {
				out.close();
				in.close();
			}
			Log.d("Downloader", "downloadUrl: " + filename + " " + written + " bytes");
			// With no Content-Length the length is -1, so any complete read counts as success.
			// Otherwise a short body, for example 500 of 1000 bytes, returns false and the partial
			// file stays on disk.
			return conn.getContentLength() < 0 || written == conn.getContentLength();
		} catch (IOException e) {
			Log.e("Downloader", "downloadUrl: " + e);
			return false;
		}
	}

	public static String readText(InputStream in) {
		// "\\A" matches only the start of input, so one next() returns the whole stream; an empty
		// stream gives "" because hasNext is false.
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = scanner.hasNext() ? scanner.next() : "";
		scanner.close();
		return text;
	}
}
