/*
 * Inflates the bookscatalog layout; its only behaviour is starting the tag picker for a result.
 */
package com.tallelor.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.tallelor.evolio.R;

/**
 * The Store tab. Its Tags button opens the tag picker.
 */
public class BooksCatalogActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bookscatalog);
		findViewById(R.id.tags_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The request code is taken from TagsActivity.REQUEST, so a result handler can
				// tell this request apart by that code.
				startActivityForResult(new Intent(BooksCatalogActivity.this, TagsActivity.class), TagsActivity.REQUEST);
			}
		});
	}
}
