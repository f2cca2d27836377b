/*
 * Shows the basket layout on creation and has no behaviour of its own.
 */
package com.tallelor.android.activities;

import android.app.Activity;
import android.os.Bundle;

import com.tallelor.evolio.R;

/**
 * The Basket tab.
 */
public class StoreBasketActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storebasket);
	}
}
