package com.tallelor.android.hub;

public class Hub {
	private static HubTags tags;

	public static HubTags getTags() {
		return tags;
	}
}
