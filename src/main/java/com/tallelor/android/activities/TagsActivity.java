/*
 * Lets the user pick tags on two levels: a list of tag categories, and the checkable tags of one
 * category. Tapping a category swaps the list's adapter to that category's tags and shows the back
 * button; back swaps the category list in again. The current adapter's type tells which level is
 * showing. Selections are kept in Hub's tag store, not in this screen, and done simply closes the
 * screen.
 */
package com.tallelor.android.activities;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelor.android.adapters.HubTagAdapter;
import com.tallelor.android.adapters.HubTagCategoryAdapter;
import com.tallelor.android.hub.Hub;
import com.tallelor.evolio.R;
import com.tallelor.hub.media.NameLabelPair;

/**
 * Activity which shows all the tags and the tag categories.
 * 
 * 
 */
public class TagsActivity extends ListActivity {
	
	public static final int REQUEST = 746;

	private Button clear;
	private Button back;
	private Button done;
	private TextView header;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tags);
		clear = (Button)findViewById(R.id.clear);
		back = (Button)findViewById(R.id.back);
		done = (Button)findViewById(R.id.done);
		header = (TextView)findViewById(R.id.header);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				header.setText(getString(R.string.tag_categories));
				getListView().setAdapter(new HubTagCategoryAdapter(TagsActivity.this,Hub.getTags().getTagCategories()));
				// Back is hidden at the top level, so it appears only inside a category.
				back.setVisibility(View.GONE);
			}
		});
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear acts on the level that is showing. At the category list it clears every
				// selection. Inside a category it clears only that category, then rebuilds the tag
				// list so its check marks match the cleared state.
				ListAdapter adapter = getListView().getAdapter();
				if (adapter instanceof HubTagCategoryAdapter) {
					Hub.getTags().clearAllSelected();
				} else {
					if (adapter instanceof HubTagAdapter) {
						String category = ((HubTagAdapter)adapter).getCategory();
						Hub.getTags().clearSelectedCategory(category);
						getListView().setAdapter(new HubTagAdapter(TagsActivity.this, Hub.getTags().getTags(category), category));
					}
				}
			}
		});
		header.setText(getString(R.string.tag_categories));
		getListView().setAdapter(new HubTagCategoryAdapter(this, Hub.getTags().getTagCategories()));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		ListAdapter adapter = getListView().getAdapter();
		// Both adapters hold NameLabelPair items. The name is the key passed to Hub, and the label
		// is shown only in the header.
		NameLabelPair pair = (NameLabelPair)getListView().getItemAtPosition(position);
		if (adapter instanceof HubTagCategoryAdapter) {
			getListView().setAdapter(new HubTagAdapter(this, Hub.getTags().getTags(pair.getName()), pair.getName()));
			header.setText(pair.getLabel());
			back.setVisibility(View.VISIBLE);
		} else {
			if (adapter instanceof HubTagAdapter) {
				CheckedTextView cb = (CheckedTextView)v;
				// The row's check mark is flipped. When it ends up checked, the tag is selected in
				// Hub under the current category, else it is deselected there.
				cb.setChecked(!cb.isChecked());
				if (cb.isChecked()) {
					Hub.getTags().select(((HubTagAdapter)adapter).getCategory(), pair.getName());
				} else {
					Hub.getTags().deselect(((HubTagAdapter)adapter).getCategory(), pair.getName());
				}
			}
		}
	}
	
}
