package com.tallelor.android;

import android.app.Activity;
import android.app.Application;

import com.facebook.android.Facebook;
import com.tallelor.evolio.R;

public class DigiBooksApplication extends Application {
	private static DigiBooksApplication instance;
	private static Facebook facebook;

	public static DigiBooksApplication getInstance() {
		return instance;
	}

	public static Facebook getFacebook() {
		if (facebook == null) {
			facebook = new Facebook(instance.getString(R.string.facebook_app_id));
		}
		return facebook;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static Activity getMainActivity() {
		return null;
	}
}
