/*
 * Login screen whose sign-in button checks the typed user name and password with
 * UserAccountManager.verifyCredential. Only a passing check stores both in TwitterHandler's
 * preferences and closes the screen, so the next tweetMsg finds a user. A failing check shows
 * twitter_login_failed and leaves the fields as typed.
 */
package com.tallelor.twitter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.tallelor.evolio.R;
import com.twitterapime.rest.Credential;
import com.twitterapime.rest.UserAccountManager;

/**
 * Signs in to Twitter with a user name and password and keeps the credential for TwitterHandler.
 */
public class TwitterLoginActivityFinal extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_login);
		final EditText user = (EditText)findViewById(R.id.twitter_user);
		final EditText password = (EditText)findViewById(R.id.twitter_password);
		findViewById(R.id.twitter_signin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = user.getText().toString();
				String pass = password.getText().toString();
				if (UserAccountManager.getInstance(new Credential(name, pass)).verifyCredential()) {
					// commit writes synchronously, so the stored user is in place by the time this
					// screen finishes.
					getSharedPreferences(TwitterHandler.PREFS, MODE_PRIVATE).edit()
							.putString(TwitterHandler.USER, name).putString(TwitterHandler.PASSWORD, pass).commit();
					finish();
				} else {
					Toast.makeText(TwitterLoginActivityFinal.this, R.string.twitter_login_failed, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
