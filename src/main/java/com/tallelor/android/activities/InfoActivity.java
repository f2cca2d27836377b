/*
 * On creation, fetches each page for the current store from Cloud and shows it in its TextView. It
 * then records the page as shown, so Cloud's change checks stop reporting it as new.
 */
package com.tallelor.android.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.tallelor.android.Settings;
import com.tallelor.android.cloud.Cloud;
import com.tallelor.evolio.R;

/**
 * The Info tab: the store's info page and manual from its cloud server.
 */
public class InfoActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
		show(R.id.info_text, Cloud.INFO);
		show(R.id.manual_text, Cloud.MANUAL);
	}

	private void show(int viewId, String page) {
		// A null answer (no reply or a non-200 status) leaves the layout's text and records
		// nothing, so Cloud.hasNewInfo or hasNewManual keeps reporting that page as new.
		String text = Cloud.getPage(Settings.store, page);
		if (text != null) {
			((TextView) findViewById(viewId)).setText(text);
			Cloud.setShown(Settings.store, page, text);
		}
	}
}
