package com.twitterapime.rest;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Twitter client library's UserAccountManager: signs a Credential in to the
 * Twitter service. The stand-in service's accounts (user name to password) are kept in ACCOUNTS; a
 * user name it has not seen gets an account with the password given at its first sign-in.
 */
public class UserAccountManager {
	public static final Map<String, String> ACCOUNTS = new HashMap<String, String>();
	private final Credential credential;

	private UserAccountManager(Credential credential) {
		this.credential = credential;
	}

	public static UserAccountManager getInstance(Credential credential) {
		return new UserAccountManager(credential);
	}

	public boolean verifyCredential() {
		if (credential.username.length() == 0 || credential.password.length() == 0) {
			return false;
		}
		String known = ACCOUNTS.putIfAbsent(credential.username, credential.password);
		return known == null || known.equals(credential.password);
	}
}
