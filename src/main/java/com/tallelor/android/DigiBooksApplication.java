/*
 * Keeps the one application object in a static field so static helpers can reach a Context, and
 * loads Settings from preferences at start-up. It also sets the tablet flag and builds the
 * Facebook client lazily from the app id string resource.
 */
package com.tallelor.android;

import android.app.Activity;
import android.app.Application;

import com.facebook.android.Facebook;
import com.tallelor.android.activities.TabControllerActivity;
import com.tallelor.evolio.R;

import gr.alverix.android.reader.ReaderActivity;

public class DigiBooksApplication extends Application {
	private static DigiBooksApplication instance;
	private static Facebook facebook;

	public static DigiBooksApplication getInstance() {
		return instance;
	}

	public static Facebook getFacebook() {
		if (facebook == null) {
			// Needs onCreate to have run; the client is built on the first call and shared after
			// that.
			facebook = new Facebook(instance.getString(R.string.facebook_app_id));
		}
		return facebook;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so Settings.isNetworkAvailable and getFacebook can reach a Context from then
		// on.
		instance = this;
		Settings.loadSettings(this);
		// smallest width of 600dp or more is a tablet
		Settings.IS_TABLET = getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * The main screen while it is alive, else the reader.
	 */
	public static Activity getMainActivity() {
		TabControllerActivity main = TabControllerActivity.getInstance();
		if (main != null && !main.isFinishing() && !main.isDestroyed()) {
			return main;
		}
		return ReaderActivity.getInstance();
	}
}
