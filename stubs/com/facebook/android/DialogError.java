package com.facebook.android;

/** Stands in for the Facebook Android SDK's DialogError: a failure of a Facebook dialog. */
public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
