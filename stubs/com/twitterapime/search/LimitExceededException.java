package com.twitterapime.search;

public class LimitExceededException extends Exception {
	public LimitExceededException(String message) {
		super(message);
	}
}
