package com.tallelor.android.cosmobooks;

import android.app.Activity;

public class CloudGridActivity extends Activity {
	private static CloudGridActivity instance;

	public static CloudGridActivity getInstance_2() {
		return instance;
	}

	public String getLastDownloadThumb() {
		return null;
	}

	public void usedLastDownloadThumb() {
	}
}
