/*
 * Lists the tag categories one per row, each showing its label through NameLabelPair.toString.
 */
package com.tallelor.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.tallelor.hub.media.NameLabelPair;

import java.util.List;

public class HubTagCategoryAdapter extends ArrayAdapter<NameLabelPair> {
	public HubTagCategoryAdapter(Context context, List<NameLabelPair> categories) {
		super(context, android.R.layout.simple_list_item_1, categories);
	}
}
