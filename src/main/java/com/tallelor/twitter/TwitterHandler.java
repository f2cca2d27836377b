package com.tallelor.twitter;

import android.app.Activity;

public class TwitterHandler {
	public static void tweetMsg(String msg, Activity activity) {
	}
}
