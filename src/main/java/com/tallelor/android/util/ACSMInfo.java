package com.tallelor.android.util;

import java.io.InputStream;

public class ACSMInfo {
	public ACSMInfo(InputStream stream) {
	}

	public String getTitle() {
		return null;
	}

	public String getCreator() {
		return null;
	}

	public String getThumbnailURL() {
		return null;
	}
}
