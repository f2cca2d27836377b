/*
 * Supplies only the storage for PostOptionsAdapter: the marked row and the chosen row both go
 * through one static SocialSharing field, which Settings saves and loads.
 */
package com.tallelor.android.adapters;

import android.content.Context;

import com.tallelor.android.util.SocialSharing;

import java.util.ArrayList;

/**
 * The Facebook auto-post choices; choosing a row stores it in SocialSharing.fbPostOptionSelected.
 */
public class FacebookPostSettsAdapter extends PostOptionsAdapter {
	public FacebookPostSettsAdapter(Context context, ArrayList<String> items) {
		super(context, items);
	}

	@Override
	protected String getSelected() {
		return SocialSharing.fbPostOptionSelected;
	}

	@Override
	protected void setSelected(String option) {
		SocialSharing.fbPostOptionSelected = option;
	}
}
