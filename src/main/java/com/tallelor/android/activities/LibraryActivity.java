package com.tallelor.android.activities;

import android.app.Activity;

public class LibraryActivity extends Activity {
	private static LibraryActivity instance;

	public static LibraryActivity getInstance() {
		return instance;
	}

	public String getLastDownloadThumb() {
		return null;
	}

	public void usedLastDownloadThumb() {
	}
}
