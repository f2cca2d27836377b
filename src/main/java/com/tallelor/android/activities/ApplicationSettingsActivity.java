package com.tallelor.android.activities;

import android.app.Activity;

public class ApplicationSettingsActivity extends Activity {
	private static ApplicationSettingsActivity instance;

	public static ApplicationSettingsActivity getInstance() {
		return instance;
	}
}
