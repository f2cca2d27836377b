package com.tallelor.android.activities;

import android.app.Activity;

public class HomeActivity extends Activity {
	private static HomeActivity instance;

	public static HomeActivity getInstance() {
		return instance;
	}
}
