/*
 * Keeps user settings and session flags in static fields shared by all screens, and moves some of
 * them to and from the private "settings" SharedPreferences file. DigiBooksApplication.onCreate
 * calls loadSettings, and saveSettings writes the stored subset back. The fields saveSettings does
 * not write (cloudServer, both passed URIs, the DRM download flag and IS_TABLET) last only as long
 * as the process. It also reports whether a network is connected and whether a path names the demo
 * book.
 */
package com.tallelor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.tallelor.android.util.Log;
import com.tallelor.android.util.SocialSharing;

import java.io.File;

public class Settings {
	public static final String DEFAULT_STORE = "bookshop";
	// the app's demo book, opened with its links active
	public static final String DEMO_FILE = "demo.pdf";
	private static final String PREFS = "settings";

	public static String vendorid = "";
	public static String vendorpass = "";
	public static String adobeid = "";
	public static String adobepass = "";
	public static String store = DEFAULT_STORE;
	// the store's cloud server, serving <cloudServer>/<store>/info and /manual
	public static String cloudServer = "http://cloud.bookshop.example";
	public static String lastBookTitle;
	public static Uri passedUri;
	public static Uri passedUriForDrmResumeDld;
	public static boolean comesFromExternalDrmBookDownloadingNoAdobe;
	public static boolean IS_TABLET;
	public static boolean page_turn_normal = true;
	public static boolean page_animation_active = true;
	public static boolean slideMode;

	public static void saveSettings(Context context) {
		Log.d("Settings", "saveSettings");
		// commit() writes synchronously before returning. The two SocialSharing choices are stored
		// here too, so a choice made in the post-option lists survives a restart only if this runs
		// afterwards.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString("vendorid", vendorid)
				.putString("vendorpass", vendorpass)
				.putString("adobeid", adobeid)
				.putString("adobepass", adobepass)
				.putString("store", store)
				.putString("lastBookTitle", lastBookTitle)
				.putBoolean("page_turn_normal", page_turn_normal)
				.putBoolean("page_animation_active", page_animation_active)
				.putBoolean("slideMode", slideMode)
				.putString("twitterOptionSelected", SocialSharing.twitterOptionSelected)
				.putString("fbPostOptionSelected", SocialSharing.fbPostOptionSelected)
				.commit();
	}

	public static void loadSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Each default matches the field's initializer, so a fresh install sees the same values.
		// lastBookTitle and the two social choices default to null, not to an empty string.
		vendorid = prefs.getString("vendorid", "");
		vendorpass = prefs.getString("vendorpass", "");
		adobeid = prefs.getString("adobeid", "");
		adobepass = prefs.getString("adobepass", "");
		store = prefs.getString("store", DEFAULT_STORE);
		lastBookTitle = prefs.getString("lastBookTitle", null);
		page_turn_normal = prefs.getBoolean("page_turn_normal", true);
		page_animation_active = prefs.getBoolean("page_animation_active", true);
		slideMode = prefs.getBoolean("slideMode", false);
		SocialSharing.twitterOptionSelected = prefs.getString("twitterOptionSelected", null);
		SocialSharing.fbPostOptionSelected = prefs.getString("fbPostOptionSelected", null);
		Log.d("Settings", "loadSettings: store=" + store);
	}

	public static boolean isNetworkAvailable() {
		// Needs the application instance, so it works only after DigiBooksApplication.onCreate;
		// with no active network the info is null, which counts as unavailable.
		ConnectivityManager cm = (ConnectivityManager) DigiBooksApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean IS_DEMO_FILE(String filename) {
		// Compares only the last path component, case-sensitively: "/sdcard/books/demo.pdf"
		// matches, while "Demo.pdf" and "demo.pdf.bak" do not; null gives false.
		return filename != null && new File(filename).getName().equals(DEMO_FILE);
	}
}
