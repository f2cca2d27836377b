package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Facebook {
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	public boolean isSessionValid() {
		return false;
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
	}

	public String request(String graphPath) throws Exception {
		return null;
	}

	public String request(String graphPath, Bundle parameters, String httpMethod) throws Exception {
		return null;
	}
}
