package com.twitterapime.rest;

/** Stands in for the Twitter client library's Credential: the user name and password of a Twitter account. */
public class Credential {
	final String username;
	final String password;

	public Credential(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
