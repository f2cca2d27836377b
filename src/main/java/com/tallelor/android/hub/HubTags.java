package com.tallelor.android.hub;

import com.tallelor.hub.media.NameLabelPair;

import java.util.ArrayList;
import java.util.List;

public class HubTags {
	public List<NameLabelPair> getTagCategories() {
		return new ArrayList<NameLabelPair>();
	}

	public List<NameLabelPair> getTags(String category) {
		return new ArrayList<NameLabelPair>();
	}

	public void select(String category, String name) {
	}

	public void clearSelectedCategory(String category) {
	}

	public void clearAllSelected() {
	}

	public boolean isSelected(String category, String name) {
		return false;
	}
}
