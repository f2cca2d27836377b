package com.twitterapime.search;

/** Stands in for the Twitter client library's LimitExceededException: the service's request limit was reached. */
public class LimitExceededException extends Exception {
	public LimitExceededException(String message) {
		super(message);
	}
}
