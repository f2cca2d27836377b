package com.tallelor.android.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class FacebookPostSettsAdapter extends ArrayAdapter<String> {
	public FacebookPostSettsAdapter(Context context, ArrayList<String> items) {
		super(context, android.R.layout.simple_list_item_single_choice, items);
	}
}
