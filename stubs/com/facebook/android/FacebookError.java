package com.facebook.android;

/** Stands in for the Facebook Android SDK's FacebookError: an error the Facebook service answers. */
public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
