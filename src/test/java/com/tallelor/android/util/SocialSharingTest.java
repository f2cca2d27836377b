/*
 * Exercises the sharing helpers from the settings screen: the auto-post option dialogs, Twitter
 * sign-in and tweeting, Facebook login and posting, and the email and SMS intents. The option
 * values, the current Facebook object, the posted-tweet list and the account table are static, so
 * setUp resets them all before every test and registers the single account ann/pw. Posting
 * decisions are checked through what lands in TweetER.POSTED or fb.posts, and through the
 * per-title marks kept in the tweetprefs and fbprefs preferences. Started activities are read back
 * from the shadow and built by hand from their intent so a flow can continue.
 */
package com.tallelor.android.util;

import static com.tallelor.android.util.SocialSharing.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.tallelor.android.DigiBooksApplication;
import com.tallelor.android.Settings;
import com.tallelor.android.activities.ApplicationSettingsActivity;
import com.tallelor.evolio.R;
import com.tallelor.twitter.TwitterActivity;
import com.tallelor.twitter.TwitterLoginActivityFinal;
import com.twitterapime.rest.TweetER;
import com.twitterapime.rest.UserAccountManager;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SocialSharingTest {
	private ApplicationSettingsActivity act;
	private Facebook fb;
	private String app;

	@Before
	public void setUp() {
		act = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
		app = act.getString(R.string.app_name);
		twitterOptionSelected = fbPostOptionSelected = null;
		currentFb = fb = new Facebook("1");
		TweetER.POSTED.clear();
		UserAccountManager.ACCOUNTS.clear();
		UserAccountManager.ACCOUNTS.put("ann", "pw");
		Settings.lastBookTitle = "Dune";
	}

	/**
	 * Idles the main looper first so a dialog posted through a handler is showing before its
	 * message is read.
	 */
	private String shown() {
		ShadowLooper.idleMainLooper();
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void offline() {
		shadowOf(act.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	/**
	 * Consumes the next started intent, checks that it targets c, and builds that activity from it
	 * so the flow can go on in the new screen.
	 */
	private Activity start(Class<? extends Activity> c) {
		Intent i = shadowOf(act).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private void signIn(String pass) {
		act.findViewById(R.id.twitter_login_btn).performClick();
		Activity login = start(TwitterLoginActivityFinal.class);
		((EditText)login.findViewById(R.id.twitter_user)).setText("ann");
		((EditText)login.findViewById(R.id.twitter_password)).setText(pass);
		login.findViewById(R.id.twitter_signin).performClick();
		// Login finishes the screen only on the right password; a bad one leaves it open.
		assertEquals(pass.equals("pw"), login.isFinishing());
	}

	@Test
	public void autoPostChoicesAreStoredAndShownMarked() {
		String[] opts = { POST_ALWAYS, POST_ONCE, POST_NEVER };
		// d picks the service (0 Twitter, 1 Facebook) and i the option. Each dialog opens twice,
		// first to pick row i and then only to read the marks, so exactly row i must be checked
		// both times.
		for (int d = 0; d < 2; d++)
			for (int i = 0; i < 3; i++) {
				for (int open = 0; open < 2; open++) {
					act.findViewById(d == 0 ? R.id.twitter_autopost_btn : R.id.facebook_autopost_btn).performClick();
					AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
					ListView list = dlg.getListView();
					shadowOf(list).populateItems();
					if (open == 0) {
						list.getChildAt(i).performClick();
						shadowOf(list).populateItems();
					}
					for (int j = 0; j < 3; j++)
						assertEquals(i == j, ((CheckedTextView)list.getChildAt(j)).isChecked());
					dlg.dismiss();
				}
				assertEquals(opts[i], d == 0 ? twitterOptionSelected : fbPostOptionSelected);
			}
	}

	@Test
	public void twitterSignInThenTweet() {
		signIn("bad");
		assertEquals(act.getString(R.string.twitter_login_failed), ShadowToast.getTextOfLatestToast());
		signIn("pw");
		twitter("Hi all", act);
		Activity tw = start(TwitterActivity.class);
		EditText msg = tw.findViewById(R.id.twitter_msg);
		assertEquals("Hi all", msg.getText().toString());
		msg.append("!");
		tw.findViewById(R.id.tweet).performClick();
		assertEquals(List.of("Hi all!"), TweetER.POSTED);
	}

	@Test
	public void toTweetOrNotToTweetFollowsOptionAndMarks() {
		SharedPreferences marks = act.getSharedPreferences("tweetprefs", 0);
		twitterOptionSelected = POST_ALWAYS;
		// Under POST_ALWAYS with nobody signed in, the call starts the login screen instead of
		// posting.
		toTweetOrNotToTweet(act);
		start(TwitterLoginActivityFinal.class);
		assertTrue(TweetER.POSTED.isEmpty());
		signIn("pw");
		// Once signed in under POST_ALWAYS, both calls post for Dune, which gives the two Dune
		// entries in the expected list.
		toTweetOrNotToTweet(act);
		toTweetOrNotToTweet(act);
		// Under POST_ONCE each title posts once: Emma and the 200-character title each appear a
		// single time and get marked.
		twitterOptionSelected = POST_ONCE;
		String x = "x".repeat(200);
		for (String title : new String[] { "Emma", "Emma", x, x })
			toTweetOrNotToTweet(title(title));
		// No option and POST_NEVER post nothing and leave no mark; being offline under POST_ALWAYS
		// does the same for Off.
		for (String opt : new String[] { null, POST_NEVER }) {
			twitterOptionSelected = opt;
			toTweetOrNotToTweet(title("Odd"));
		}
		twitterOptionSelected = POST_ALWAYS;
		offline();
		toTweetOrNotToTweet(title("Off"));
		String tail = " with " + app + " http://www.bookshop.example";
		String cut = "I'm reading " + x.substring(0, 140 - 15 - tail.length()) + "..." + tail;
		assertEquals(140, cut.length());
		assertEquals(List.of("I'm reading Dune" + tail, "I'm reading Dune" + tail, "I'm reading Emma" + tail, cut),
				TweetER.POSTED);
		assertEquals("tweeted", marks.getString("Emmatweetreadingtweetstatus", null));
		assertEquals("tweeted", marks.getString(x + "tweetreadingtweetstatus", null));
		assertFalse(marks.contains("Oddtweetreadingtweetstatus") || marks.contains("Offtweetreadingtweetstatus"));
	}

	/**
	 * Sets the title that the sharing code reads and returns the activity, so it can be passed
	 * inline.
	 */
	private Activity title(String title) {
		Settings.lastBookTitle = title;
		return act;
	}

	@Test
	public void facebookConnSignsInAndOut() {
		// With no current object, the login button creates one. It must be the application's
		// instance and hold a valid session, and a second click logs it out.
		currentFb = null;
		act.findViewById(R.id.facebook_login_btn).performClick();
		fb = currentFb;
		assertSame(DigiBooksApplication.getFacebook(), fb);
		assertTrue(fb.isSessionValid());
		act.findViewById(R.id.facebook_login_btn).performClick();
		assertFalse(fb.isSessionValid());
		assertEquals(act.getString(R.string.fb_logout_success), shown());
	}

	@Test
	public void fbCheckIfYouCanPostAndPost() {
		// Not logged in gives a refusal and the needs-login dialog. Logged in, the text goes out
		// as the post's attachment. Offline gives a refusal, the generic failure dialog and no
		// second post.
		assertFalse(SocialSharing.fbCheckIfYouCanPostAndPost("Quote", act));
		assertEquals(act.getString(R.string.fb_needs_login), shown());
		facebookConn(act);
		assertTrue(SocialSharing.fbCheckIfYouCanPostAndPost("Quote", act));
		assertEquals("Quote", fb.posts.get(0).getString("attachment"));
		offline();
		assertFalse(SocialSharing.fbCheckIfYouCanPostAndPost("Quote", act));
		assertEquals(act.getString(R.string.fb_generic_failure), shown());
		assertEquals(1, fb.posts.size());
	}

	@Test
	public void toPostOrNotToPostFollowsOptionAndMarks() {
		SharedPreferences marks = act.getSharedPreferences("fbprefs", 0);
		fbPostOptionSelected = POST_ONCE;
		// Before login nothing is posted or marked.
		toPostOrNotToPost(act, null);
		assertTrue(marks.getAll().isEmpty());
		facebookConn(act);
		// Under POST_ONCE, two calls for Dune give one post and one mark.
		toPostOrNotToPost(act, null);
		toPostOrNotToPost(act, null);
		assertEquals("posted", marks.getString("Dunefbreadingpoststatus", null));
		fbPostOptionSelected = POST_ALWAYS;
		ACSMInfo book = new ACSMInfo(new ByteArrayInputStream(ACSM.getBytes()));
		// Under POST_ALWAYS with the token, both calls post, the second because the title is still
		// Emma, making three posts in all. The Emma post takes its picture from the token's
		// thumbnail, while the Dune post had no token and uses the default image.
		toPostOrNotToPost(title("Emma"), book);
		toPostOrNotToPost(act, book);
		for (String opt : new String[] { null, POST_NEVER }) {
			fbPostOptionSelected = opt;
			toPostOrNotToPost(title("Odd"), null);
		}
		assertEquals(3, fb.posts.size());
		Bundle p = fb.posts.get(0);
		assertEquals("I am reading ''Dune'' e-book with " + app, p.getString("message"));
		assertEquals("http://images.bookshop.example/logo-for-twitter_normal.png", p.getString("picture"));
		p = fb.posts.get(2);
		assertEquals("I am reading ''Emma'' e-book with " + app, p.getString("message"));
		assertEquals("http://img.example/emma.jpg", p.getString("picture"));
		assertEquals("posted", marks.getString("Emmafbreadingpoststatus", null));
		assertFalse(marks.contains("Oddfbreadingpoststatus"));
	}

	/**
	 * Minimal fulfillment token carrying the title and thumbnail URL that ACSMInfo reads for the
	 * Facebook post.
	 */
	private static final String ACSM = "<fulfillmentToken xmlns='http://ns.adobe.com/adept' xmlns:dc='http://purl.org/dc/elements/1.1/'>"
			+ "<resourceItemInfo><metadata><dc:title>Emma</dc:title><thumbnailURL>http://img.example/emma.jpg</thumbnailURL>"
			+ "</metadata></resourceItemInfo></fulfillmentToken>";

	@Test
	public void emailAndSms() {
		// The email goes out as ACTION_SEND wrapped in a chooser, with its HTML body reduced to
		// plain text.
		email("Subj", "<b>Hello</b>", act);
		Intent chooser = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Subj", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
		sms("Hi", act);
		assertEquals("Hi", shadowOf(act).getNextStartedActivity().getStringExtra("sms_body"));
		// With activity checking on and nothing to resolve the SMS intent, sms shows the error
		// dialog instead of starting an activity.
		shadowOf(act.getApplication()).checkActivities(true);
		sms("Hi", act);
		assertEquals(act.getString(R.string.sms_error), shown());
	}
}
