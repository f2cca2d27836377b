/*
 * Shows one category's tags in platform multiple-choice rows. Each row's check mark is set again
 * from the shared Hub selection whenever the row is bound, not taken from the ListView's own
 * checked state.
 */
package com.tallelor.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.tallelor.android.hub.Hub;
import com.tallelor.hub.media.NameLabelPair;

import java.util.List;

/**
 * The tags of one category, each row checked when Hub holds the tag as selected.
 */
public class HubTagAdapter extends ArrayAdapter<NameLabelPair> {
	private final String category;

	public HubTagAdapter(Context context, List<NameLabelPair> tags, String category) {
		super(context, android.R.layout.simple_list_item_multiple_choice, tags);
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CheckedTextView view = (CheckedTextView)super.getView(position, convertView, parent);
		// The check is keyed by the tag's name, while the row text is its label through
		// NameLabelPair.toString. Because a recycled convertView is re-checked here, it never
		// keeps an old mark.
		view.setChecked(Hub.getTags().isSelected(category, getItem(position).getName()));
		return view;
	}
}
