package com.tallelor.android.cloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.tallelor.android.DigiBooksApplication;
import com.tallelor.android.Settings;
import com.tallelor.android.util.Downloader;
import com.tallelor.android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The store's info page and manual on its cloud server (Settings.cloudServer), and whether they
 * changed since the Info tab last showed them.
 */
public class Cloud {
	public static final String INFO = "info";
	public static final String MANUAL = "manual";

	public static boolean hasNewInfo(String store) {
		return hasNew(store, INFO);
	}

	public static boolean hasNewManual(String store) {
		return hasNew(store, MANUAL);
	}

	/**
	 * The page as the server serves it now, null when it does not answer.
	 */
	public static String getPage(String store, String page) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(Settings.cloudServer + "/" + store + "/" + page).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return Downloader.readText(conn.getInputStream());
		} catch (IOException e) {
			Log.e("Cloud", "getPage " + page + ": " + e);
			return null;
		}
	}

	/**
	 * Records the page the user was shown.
	 */
	public static void setShown(String store, String page, String text) {
		prefs().edit().putInt(store + "/" + page, text.hashCode()).commit();
	}

	private static boolean hasNew(String store, String page) {
		String text = getPage(store, page);
		String key = store + "/" + page;
		return text != null && !(prefs().contains(key) && prefs().getInt(key, 0) == text.hashCode());
	}

	private static SharedPreferences prefs() {
		return DigiBooksApplication.getInstance().getSharedPreferences("cloud", Context.MODE_PRIVATE);
	}
}
