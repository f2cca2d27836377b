/*
 * Points PostOptionsAdapter at the Twitter choice: the marked row and the chosen row both use one
 * static SocialSharing field, which Settings saves and restores.
 */
package com.tallelor.android.adapters;

import android.content.Context;

import com.tallelor.android.util.SocialSharing;

import java.util.ArrayList;

/**
 * The Twitter auto-post choices; choosing a row stores it in SocialSharing.twitterOptionSelected.
 */
public class TweeterSetsAdapter extends PostOptionsAdapter {
	public TweeterSetsAdapter(Context context, ArrayList<String> items) {
		super(context, items);
	}

	@Override
	protected String getSelected() {
		return SocialSharing.twitterOptionSelected;
	}

	@Override
	protected void setSelected(String option) {
		SocialSharing.twitterOptionSelected = option;
	}
}
