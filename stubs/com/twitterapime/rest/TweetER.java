package com.twitterapime.rest;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Twitter client library's TweetER: posts a tweet for a signed-in account as
 * the Twitter service would (refused without a valid sign-in or over 140 characters); the
 * stand-in service keeps the tweets posted in POSTED.
 */
public class TweetER {
	public static final List<String> POSTED = new ArrayList<String>();
	private final UserAccountManager account;

	private TweetER(UserAccountManager account) {
		this.account = account;
	}

	public static TweetER getInstance(UserAccountManager account) {
		return new TweetER(account);
	}

	public void post(String tweet) {
		if (!account.verifyCredential()) {
			throw new SecurityException("Could not authenticate you.");
		}
		if (tweet.length() > 140) {
			throw new IllegalArgumentException("Status is over 140 characters.");
		}
		POSTED.add(tweet);
	}
}
