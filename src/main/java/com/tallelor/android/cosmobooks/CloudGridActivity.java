package com.tallelor.android.cosmobooks;

import android.app.Activity;

public class CloudGridActivity extends Activity {
	private static CloudGridActivity instance;
	private String lastDownloadThumb;

	public static CloudGridActivity getInstance_2() {
		return instance;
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
