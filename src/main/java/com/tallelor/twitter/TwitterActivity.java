/*
 * Screen for editing and sending a tweet: the text box starts with the TWITTERMSG extra, and the
 * Tweet button passes the box's text as it is at click time, with this activity, to
 * TwitterHandler.tweetMsg.
 */
package com.tallelor.twitter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.tallelor.evolio.R;

/**
 * Shows the message of extra "TWITTERMSG" for editing; the Tweet button posts it.
 */
public class TwitterActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter);
		final EditText msg = (EditText)findViewById(R.id.twitter_msg);
		msg.setText(getIntent().getStringExtra("TWITTERMSG"));
		findViewById(R.id.tweet).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TwitterHandler.tweetMsg(msg.getText().toString(), TwitterActivity.this);
			}
		});
	}
}
