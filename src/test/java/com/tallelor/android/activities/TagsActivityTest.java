/*
 * Drives the tags screen under Robolectric and checks it against the selection store returned by
 * Hub.getTags(). The screen opens on a list of categories. Tapping a category swaps the list for
 * that category's tags, shows the back button and puts the category name in the header. Tapping a
 * tag row toggles its selection in the store, and clear wipes either the open category or, at the
 * top level, every category. The store outlives each activity, so setUp clears it and no selection
 * leaks from one test into the next.
 */
package com.tallelor.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.tallelor.android.hub.Hub;
import com.tallelor.evolio.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TagsActivityTest {
	private TagsActivity a;
	private ListView list;

	@Before
	public void setUp() {
		a = Robolectric.buildActivity(TagsActivity.class).setup().get();
		list = a.getListView();
		Hub.getTags().clearAllSelected();
	}

	/**
	 * populateItems must run first so the list has child views for the click to land on.
	 */
	private void tap(int position) {
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(position);
	}

	private View child(int position) {
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	private CheckedTextView row(int position) {
		return (CheckedTextView)child(position);
	}

	private String header() {
		return ((TextView)a.findViewById(R.id.header)).getText().toString();
	}

	private boolean backShown() {
		return a.findViewById(R.id.back).getVisibility() == View.VISIBLE;
	}

	@Test
	public void opensOnCategories() {
		assertEquals(a.getString(R.string.tag_categories), header());
		assertFalse(backShown());
		assertEquals("Genre", ((TextView)child(0)).getText().toString());
	}

	@Test
	public void categoryShowsTagsMarkedFromHub() {
		// The store already holds language/en before the category opens, so English (row 1 of
		// Language, position 1) must come up checked.
		Hub.getTags().select("language", "en");
		tap(1);
		assertEquals("Language", header());
		assertTrue(backShown());
		assertEquals("English", row(1).getText().toString());
		assertTrue(row(1).isChecked());
		assertFalse(row(0).isChecked());
	}

	@Test
	public void tapSelectsAndTapAgainDeselects() {
		tap(0);
		tap(2);
		assertTrue(row(2).isChecked());
		assertTrue(Hub.getTags().isSelected("genre", "history"));
		a.findViewById(R.id.back).performClick();
		// Reopening Genre builds the rows again, so row 2 still being checked shows that the mark
		// comes from the store and not from view state.
		tap(0);
		assertTrue(row(2).isChecked());
		tap(2);
		assertFalse(Hub.getTags().isSelected("genre", "history"));
	}

	@Test
	public void clearInCategoryThenAll() {
		Hub.getTags().select("genre", "poetry");
		Hub.getTags().select("format", "pdf");
		tap(0);
		// Inside a category, clear drops only that category's selections: format/pdf survives
		// until clear is pressed again on the category list.
		a.findViewById(R.id.clear).performClick();
		assertFalse(row(1).isChecked());
		assertFalse(Hub.getTags().isSelected("genre", "poetry"));
		assertTrue(Hub.getTags().isSelected("format", "pdf"));
		a.findViewById(R.id.back).performClick();
		a.findViewById(R.id.clear).performClick();
		assertFalse(Hub.getTags().isSelected("format", "pdf"));
	}

	@Test
	public void backThenDone() {
		tap(0);
		a.findViewById(R.id.back).performClick();
		assertFalse(backShown());
		assertEquals(a.getString(R.string.tag_categories), header());
		assertEquals("Genre", ((TextView)child(0)).getText().toString());
		a.findViewById(R.id.done).performClick();
		assertTrue(a.isFinishing());
	}
}
