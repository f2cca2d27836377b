package com.tallelor.android.hub;

import com.tallelor.android.DigiBooksApplication;
import com.tallelor.evolio.R;

public class Hub {
	private static HubTags tags;

	/**
	 * The tag model, read once from res/raw/tags.txt. It also holds the selected tags.
	 */
	public static HubTags getTags() {
		if (tags == null) {
			tags = new HubTags(DigiBooksApplication.getInstance().getResources().openRawResource(R.raw.tags));
		}
		return tags;
	}
}
