package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the Facebook Android SDK's Facebook class (the Facebook sign-in and posting
 * service): authorize() opens a session for the user, dialog("stream.publish") and
 * request("me/feed", ..., "POST") post for the signed-in user, and the posts are kept in
 * {@link #posts}. Signed out, posting fails as the service would.
 */
public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	/** What was posted, in order: the parameters of each post. */
	public final List<Bundle> posts = new ArrayList<Bundle>();
	private final String appId;
	private String accessToken;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "|" + System.currentTimeMillis();
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	void closeSession() {
		accessToken = null;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("OAuthException: An active access token must be used"));
			return;
		}
		Bundle values = new Bundle();
		values.putString("post_id", post(parameters));
		listener.onComplete(values);
	}

	public String request(String graphPath) throws Exception {
		return request(graphPath, new Bundle(), "GET");
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws Exception {
		if (!isSessionValid()) {
			throw new FacebookError("OAuthException: An active access token must be used");
		}
		if ("me".equals(graphPath) && "GET".equals(httpMethod)) {
			return "{\"id\":\"" + userId() + "\"}";
		}
		if ("me/feed".equals(graphPath) && "POST".equals(httpMethod)) {
			return "{\"id\":\"" + post(parameters) + "\"}";
		}
		throw new FacebookError("GraphMethodException: unsupported " + httpMethod + " " + graphPath);
	}

	private String userId() {
		return Integer.toHexString(accessToken.hashCode());
	}

	private String post(Bundle parameters) {
		posts.add(new Bundle(parameters));
		return userId() + "_" + posts.size();
	}
}
