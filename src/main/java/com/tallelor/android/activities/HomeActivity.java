package com.tallelor.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.tallelor.evolio.R;

/**
 * The Home tab. Its Menu button opens the slide-out menu of the main screen.
 */
public class HomeActivity extends Activity {
	private static HomeActivity instance;

	public static HomeActivity getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		// Kept for getInstance(): TabControllerActivity starts the activation screen through it.
		instance = this;
		findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TabControllerActivity.getInstance().menuButtonPressed();
			}
		});
	}
}
