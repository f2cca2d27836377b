/*
 * Parses a tab-indented name=label file into an ordered category list and a map from category to
 * tags. It also keeps an in-memory set of selected tag names for each category. The parsed lists
 * are handed to the adapters as they are; the selection changes through select, deselect and the
 * two clear methods and is read through isSelected.
 */
package com.tallelor.android.hub;

import com.tallelor.android.util.Log;
import com.tallelor.hub.media.NameLabelPair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HubTags {
	private List<NameLabelPair> categories = new ArrayList<NameLabelPair>();
	/**
	 * Keyed by category name; getTags returns null for a name that was never read.
	 */
	private HashMap<String, List<NameLabelPair>> tags = new HashMap<String, List<NameLabelPair>>();
	// category name -> names of its selected tags
	private HashMap<String, Set<String>> selected = new HashMap<String, Set<String>>();

	/**
	 * Reads "name=label" lines: a category at the start of a line, its tags below it indented by a
	 * tab.
	 */
	HubTags(InputStream in) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			// The file must start with a category line: each tag line is added to the latest
			// category, and current is still null before the first one.
			List<NameLabelPair> current = null;
			String line;
			while ((line = reader.readLine()) != null) {
				int eq = line.indexOf('=');
				if (eq < 0) {
					continue;
				}
				// Splits at the first '=', so a label may itself contain '=': "\tsf=Sci=Fi" gives
				// name "sf" and label "Sci=Fi". Lines without '=' are skipped.
				NameLabelPair pair = new NameLabelPair(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
				if (line.startsWith("\t")) {
					current.add(pair);
				} else {
					// A repeated category name adds a second entry to categories and replaces the
					// earlier tag list in the map.
					current = new ArrayList<NameLabelPair>();
					categories.add(pair);
					tags.put(pair.getName(), current);
				}
			}
			reader.close();
		} catch (IOException e) {
			Log.e(this, "Tags not read: " + e);
		}
	}

	public List<NameLabelPair> getTagCategories() {
		return categories;
	}

	public List<NameLabelPair> getTags(String category) {
		return tags.get(category);
	}

	public void select(String category, String name) {
		if (!selected.containsKey(category)) {
			selected.put(category, new HashSet<String>());
		}
		selected.get(category).add(name);
	}

	public void deselect(String category, String name) {
		if (selected.containsKey(category)) {
			selected.get(category).remove(name);
		}
	}

	public void clearSelectedCategory(String category) {
		selected.remove(category);
	}

	public void clearAllSelected() {
		selected.clear();
	}

	public boolean isSelected(String category, String name) {
		return selected.containsKey(category) && selected.get(category).contains(name);
	}
}
