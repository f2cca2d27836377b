package com.tallelor.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.tallelor.hub.media.NameLabelPair;

import java.util.List;

public class HubTagAdapter extends ArrayAdapter<NameLabelPair> {
	private final String category;

	public HubTagAdapter(Context context, List<NameLabelPair> tags, String category) {
		super(context, android.R.layout.simple_list_item_multiple_choice, tags);
		this.category = category;
	}

	public String getCategory() {
		return category;
	}
}
