package com.tallelor.android.activities;

import android.app.Activity;
import android.os.Bundle;

import com.tallelor.evolio.R;

/**
 * The Library tab.
 */
public class LibraryActivity extends Activity {
	private static LibraryActivity instance;
	private String lastDownloadThumb;

	public static LibraryActivity getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.library);
		instance = this;
	}

	public String getLastDownloadThumb() {
		return lastDownloadThumb;
	}

	/**
	 * The thumbnail was saved beside its book, so it is not used for the next download.
	 */
	public void usedLastDownloadThumb() {
		lastDownloadThumb = null;
	}
}
