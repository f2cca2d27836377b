package com.twitterapime.rest;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the Twitter client library's UserAccountManager: signs a Credential in to the
 * Twitter service. The stand-in service's accounts (user name to password) are kept in ACCOUNTS.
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
		return credential.password.equals(ACCOUNTS.get(credential.username));
	}
}
