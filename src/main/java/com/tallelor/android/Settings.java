package com.tallelor.android;

import android.content.Context;
import android.net.Uri;

public class Settings {
	public static String vendorid = "";
	public static String vendorpass = "";
	public static String adobeid = "";
	public static String adobepass = "";
	public static String store = "";
	public static String lastBookTitle;
	public static Uri passedUri;
	public static Uri passedUriForDrmResumeDld;
	public static boolean comesFromExternalDrmBookDownloadingNoAdobe;
	public static boolean IS_TABLET;
	public static boolean page_turn_normal = true;
	public static boolean page_animation_active = true;
	public static boolean slideMode;

	public static void saveSettings(Context context) {
	}

	public static boolean isNetworkAvailable() {
		return false;
	}

	public static boolean IS_DEMO_FILE(String filename) {
		return false;
	}
}
