/*
 * Shared base for the two networks' option lists: subclasses supply only where the choice is
 * stored, and this class maps each row position to one of three SocialSharing option constants.
 */
package com.tallelor.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.tallelor.android.util.SocialSharing;

import java.util.ArrayList;

/**
 * The auto-post choices (always, once, never) with the current one marked; choosing a row stores it.
 */
public abstract class PostOptionsAdapter extends ArrayAdapter<String> {
	/**
	 * The row position indexes this array, so the items passed in must follow this order and have
	 * at most three rows; a fourth row would throw ArrayIndexOutOfBoundsException in getView.
	 */
	private static final String[] OPTIONS = { SocialSharing.POST_ALWAYS, SocialSharing.POST_ONCE, SocialSharing.POST_NEVER };

	public PostOptionsAdapter(Context context, ArrayList<String> items) {
		super(context, android.R.layout.simple_list_item_single_choice, items);
	}

	protected abstract String getSelected();

	protected abstract void setSelected(String option);

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CheckedTextView row = (CheckedTextView)super.getView(position, convertView, parent);
		// equalsIgnoreCase returns false for null, so while nothing is chosen no row is checked.
		row.setChecked(OPTIONS[position].equalsIgnoreCase(getSelected()));
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelected(OPTIONS[position]);
				// Redraws every row so the old mark clears and the new one appears; the choice
				// stays only in memory until Settings.saveSettings runs.
				notifyDataSetChanged();
			}
		});
		return row;
	}
}
