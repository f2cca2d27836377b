/*
 * Posts a message with the user name and password kept in private preferences, under the keys that
 * TwitterLoginActivityFinal writes. With no stored user it opens that login screen and returns
 * without posting. Otherwise it posts and shows a short toast saying whether that worked.
 */
package com.tallelor.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.tallelor.android.util.Log;
import com.tallelor.evolio.R;
import com.twitterapime.rest.Credential;
import com.twitterapime.rest.TweetER;
import com.twitterapime.rest.UserAccountManager;

/**
 * Posts tweets with the credential that TwitterLoginActivityFinal kept.
 */
public class TwitterHandler {
	static final String PREFS = "twitterprefs";
	static final String USER = "user";
	static final String PASSWORD = "password";

	public static void tweetMsg(String msg, Activity activity) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String user = prefs.getString(USER, null);
		if (user == null) {
			// Not signed in: ask to sign in first.
			activity.startActivity(new Intent(activity, TwitterLoginActivityFinal.class));
			return;
		}
		// Starts as the success text. Any exception while building the account or posting switches
		// it to tweet_failed and is only logged.
		int result = R.string.tweet_posted;
		try {
			TweetER.getInstance(UserAccountManager.getInstance(new Credential(user, prefs.getString(PASSWORD, "")))).post(msg);
		} catch (Exception e) {
			Log.e("TwitterHandler", "tweetMsg failed: " + e.getMessage());
			result = R.string.tweet_failed;
		}
		Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
	}
}
