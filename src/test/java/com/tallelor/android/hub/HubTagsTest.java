/*
 * Checks that the tag store keys selections by category. The same value is not seen under another
 * category, clearing one category leaves the others, and clearing all empties every category; it
 * starts with clearAllSelected because the store is shared.
 */
package com.tallelor.android.hub;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HubTagsTest {
	@Test
	public void selectionsAreKeptPerCategory() {
		HubTags t = Hub.getTags();
		t.clearAllSelected();
		t.select("genre", "poetry");
		t.select("genre", "history");
		t.select("language", "el");
		assertTrue(t.isSelected("genre", "poetry") && t.isSelected("genre", "history"));
		assertFalse(t.isSelected("language", "poetry"));
		assertFalse(t.isSelected("genre", "el"));
		t.clearSelectedCategory("genre");
		assertFalse(t.isSelected("genre", "history"));
		assertTrue(t.isSelected("language", "el"));
		t.clearAllSelected();
		assertFalse(t.isSelected("language", "el"));
	}
}
