/*
 * Wires the layout's four buttons directly to SocialSharing calls, passing this screen as the
 * context for sign-in. Beyond its views, the screen keeps only a static reference to itself for
 * getInstance.
 */
package com.tallelor.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tallelor.android.util.Log;
import com.tallelor.android.util.SocialSharing;
import com.tallelor.evolio.R;

/**
 * The Settings tab: Twitter and Facebook sign-in and their auto-post choices.
 */
public class ApplicationSettingsActivity extends Activity {
	private static ApplicationSettingsActivity instance;

	public static ApplicationSettingsActivity getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Overwritten on each creation and never reset here, so getInstance returns the most
		// recently created screen, or null before the first one.
		instance = this;
		setContentView(R.layout.app_settings);
		findViewById(R.id.twitter_login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any exception from the Twitter connection is only logged, so a failed sign-in
				// leaves the screen unchanged and shows the user no message.
				try {
					SocialSharing.twitterConn(ApplicationSettingsActivity.this);
				} catch (Exception e) {
					Log.e(this, "twitterConn: " + e.getMessage());
				}
			}
		});
		findViewById(R.id.facebook_login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialSharing.facebookConn(ApplicationSettingsActivity.this);
			}
		});
		findViewById(R.id.twitter_autopost_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialSharing.tweetSetAlertDial();
			}
		});
		findViewById(R.id.facebook_autopost_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SocialSharing.postSetAlertDial();
			}
		});
	}
}
