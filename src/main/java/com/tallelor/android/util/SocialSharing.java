/*
 * Shares reading activity through Twitter, Facebook, email and SMS, and keeps the user's auto-post
 * choices. Callers set twitterOptionSelected and fbPostOptionSelected, which toTweetOrNotToTweet
 * and toPostOrNotToPost compare with POST_ALWAYS, POST_ONCE and POST_NEVER. The once mode is
 * tracked per book title in the private preference files tweetprefs and fbprefs, where a "tweeted"
 * or "posted" mark is written after a tweet or after a non-blank Facebook reply. Facebook work
 * goes through the shared currentFb session, which facebook and facebookConn fill on first use
 * from the application. The other actions, and the Twitter ones, hand off to activities through
 * intents.
 */
package com.tallelor.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.WindowManager;

import com.tallelor.android.DigiBooksApplication;
import com.tallelor.android.Settings;
import com.tallelor.android.activities.ApplicationSettingsActivity;
import com.tallelor.android.adapters.FacebookPostSettsAdapter;
import com.tallelor.android.adapters.TweeterSetsAdapter;
import com.tallelor.evolio.R;
import com.tallelor.twitter.TwitterActivity;
import com.tallelor.twitter.TwitterHandler;
import com.tallelor.twitter.TwitterLoginActivityFinal;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.twitterapime.search.LimitExceededException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class SocialSharing {
	
	/**
	 * The permission list facebookConn passes to authorize when there is no valid session.
	 */
	private final static String[] PERMISSIONS = new String[] {"publish_stream"};
	public static final String POST_ALWAYS = "always";
	public static final String POST_ONCE = "once";
	public static final String POST_NEVER = "never";
	/**
	 * Auto-tweet choice read by toTweetOrNotToTweet, compared ignoring case. Null or POST_NEVER
	 * turns it off, POST_ALWAYS tweets each time, and any other non-null value acts as once per
	 * title.
	 */
	public static String twitterOptionSelected;
	/**
	 * Auto-post choice read by toPostOrNotToPost, with the same rules: null or POST_NEVER does
	 * nothing, POST_ALWAYS posts each time, and any other non-null value acts as once per title.
	 */
	public static String  fbPostOptionSelected;
	/**
	 * Shared session, filled from the application on first use by facebook or facebookConn.
	 * fbTrickypost and fbCheckIfYouCanPostAndPost read it without filling it, so it can still be
	 * null when either of them runs first.
	 */
	public static Facebook currentFb = null; 
	
	public static void twitter(String msg, Activity activ) {
		
	
		// The message travels as the TWITTERMSG extra, and the started TwitterActivity receives
		// it.
		Intent intent = new Intent().setClass(activ, TwitterActivity.class);
		intent.putExtra("TWITTERMSG", msg);

		activ.startActivity(intent);
	}
		
	public static void twitterConn(Activity activ) throws IOException, LimitExceededException {

		// Only opens the login screen, with no extras.
		Intent intent = new Intent().setClass(activ, TwitterLoginActivityFinal.class);
	
		activ.startActivity(intent);
	}
	/**
	 * One shot of fb post See if the user has already posted this book
	 *  1) If the preference is not set ,(and the value of the boolean is not posted) 
	 *  call the post method
	 *    2) If the preference is set (boolean value = posted value)
	 *        skip 	
	 */
	public static void toPostOrNotToPost(Activity activ,ACSMInfo book ){
		 
		// Nothing happens offline or when the choice is null or never. In once mode the key
		// checked here matches the one fbTrickypost writes, because both use
		// Settings.lastBookTitle plus fbreadingpoststatus.
		if(Settings.isNetworkAvailable()){
			
			if(fbPostOptionSelected != null && ! (fbPostOptionSelected.equalsIgnoreCase(POST_NEVER)) ){

				//Get the previous posted status if exist
				SharedPreferences fbprefs = activ.getSharedPreferences("fbprefs",Context.MODE_PRIVATE);
				String TITLE_POSTED_FB = Settings.lastBookTitle+"fbreadingpoststatus";
				Log.d("Settings.lastBookTitle+fbpoststatus", "Settings.lastBookTitle+fbpoststatus"+ TITLE_POSTED_FB);

				Log.d("toPostOrNotToPost","toPostOrNotToPost");

				if(fbPostOptionSelected.equalsIgnoreCase(POST_ALWAYS)){
					//post to FB as usual
					Log.d("toPostOrNotToPost to vriski always kai pai na postari","toPostOrNotToPost to vriski always kai pai na postari");
					fbTrickypost(Settings.lastBookTitle, activ, book);
				}else{
					// posted for once 
					Log.d("toPostOrNotToPost to vriski once kai akoma den exi postari","toPostOrNotToPost to vriski once kai akoma den exi postari");
					// An empty string means not yet posted. fbTrickypost stores "posted" only
					// after a non-blank reply, so a post that failed is tried again on the next
					// call.
					String isPostedAlready = fbprefs.getString(TITLE_POSTED_FB, "");
					Log.d("toPostOrNotToPost prin to check vriski to prefs.getString","toPostOrNotToPost prin to check vriski to prefs.getString:" +isPostedAlready);
					if(isPostedAlready==null||isPostedAlready.length()==0){
						//well this is not posted locally
						Log.d("toPostOrNotToPost to vriski once kai pai na postari","toPostOrNotToPost to vriski once kai pai na postari");
					fbTrickypost(Settings.lastBookTitle, activ, book);
					}else{
					//already posted, skip
						Log.d("toPostOrNotToPost to vriski alla vriski to pref posted opte den postari","toPostOrNotToPost to vriski alla vriski to pref posted opte den postari");
					}	
				}
			}
		}
	}	

	public static void toTweetOrNotToTweet(Activity activity){
		SharedPreferences ptweetprefs = activity.getSharedPreferences("tweetprefs",Context.MODE_PRIVATE);
		// Built and trimmed before the network and option checks, so the message is computed even
		// when nothing is tweeted.
		String twittermsgToAutopost = "I'm reading "+Settings.lastBookTitle+" with "+activity.getString(R.string.app_name)+ " http://www.bookshop.example";
		Log.v("to mikos toy tweet ine:", "to mikos toy tweet ine:"+twittermsgToAutopost.length()+"");
		
		if(twittermsgToAutopost.length()>140){
			// (140 - totalBook.length) - 3 , -3 for the "..."
		int sizeOfleftOverTitle = 140-(twittermsgToAutopost.length()-Settings.lastBookTitle.length())-3;
		String temp =Settings.lastBookTitle.substring(0,sizeOfleftOverTitle);
		temp= temp+"...";
		twittermsgToAutopost = "I'm reading "+temp+" with "+activity.getString(R.string.app_name)+ " http://www.bookshop.example";
		}
		
		if(Settings.isNetworkAvailable()){

			Log.d("pai na tseckari gia ApplicationSettingsActivity.twitterOptionSelected kai..","vriski:"+twitterOptionSelected);
			if((twitterOptionSelected != null) && ! (twitterOptionSelected.equalsIgnoreCase(POST_NEVER))){	

				//Get the previous posted status if exist
				String TITLE_POSTED_TWEET = Settings.lastBookTitle+"tweetreadingtweetstatus";
				Log.d("Settings.lastBookTitle+fbpoststatus", "Settings.lastBookTitle+tweettweetstatus"+TITLE_POSTED_TWEET);

				Log.d("toTweetOrNotToTweet","toTweetOrNotToTweet");

				// In always mode the tweeted mark is written as well, though only the once branch
				// below reads it.
				if(twitterOptionSelected.equalsIgnoreCase(POST_ALWAYS)){
					//post to TWEETER as usual
					Log.d("1toTweetOrNotToTweet","1toTweetOrNotToTweet");
					if(twittermsgToAutopost.length()<=140){
						Log.d("always toTweetOrNotToTweet kai pai na tweet","always toTweetOrNotToTweet pai na tweet");
						TwitterHandler.tweetMsg(twittermsgToAutopost, activity);

						//save to tweetprefs 
						SharedPreferences.Editor tweeteditor = ptweetprefs.edit();
						Log.v("pref storing to:", "pref storing to:"+"tweeted");
						Log.v("pref storing sto key:", "pref storing sto key:"+TITLE_POSTED_TWEET);
						tweeteditor.putString(TITLE_POSTED_TWEET, "tweeted");  
						tweeteditor.commit();
					}else{
						Log.v("poli megalo tweet", "poli megalo tweet");
					}
					}else{
					// posted for once 
						String isTweetedAlready = ptweetprefs.getString(TITLE_POSTED_TWEET, "");
						// An empty value means this title has not been tweeted. The mark is
						// written as soon as tweetMsg returns, without looking at any result of
						// that call.
						if(isTweetedAlready==null||isTweetedAlready.length()==0){

							Log.d("once toTweetOrNotToTweet kai pai na tweet","once toTweetOrNotToTweet pai na tweet");
							if(twittermsgToAutopost.length()<=140){
							TwitterHandler.tweetMsg(twittermsgToAutopost, activity);
							//save to prefs 
							SharedPreferences.Editor editor = ptweetprefs.edit();
							Log.v("pref storing to:", "pref storing to:"+"tweeted");
							Log.v("pref storing sto key:", "pref storing sto key:"+TITLE_POSTED_TWEET);
							editor.putString(TITLE_POSTED_TWEET, "tweeted");  
							editor.commit();
							}else{
								Log.v("poli megalo tweet", "poli megalo tweet");
							}
							}else{
						//already tweeted, skip
							Log.d("pai na tweet alla vriski to pref tweeted opte den tweet","pai na tweet alla vriski to pref tweeted opte den tweet");
							}	
				}
				} 
		}
	}	
	
	public static void tweetSetAlertDial() {
		
			// The three localized choices, in the order always, once, never. They are copied into
			// a list for the adapter that draws the rows.
			String[] items = { DigiBooksApplication.getInstance().getString(R.string.post_always), DigiBooksApplication.getInstance().getString(R.string.post_once),
					DigiBooksApplication.getInstance().getString(R.string.post_never) };
			
			// The dialog is built on the settings screen instance, so that screen must exist when
			// this runs.
			AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationSettingsActivity.getInstance());
			 ArrayList<String> tweetSetsArray = new ArrayList<String>(); 
			 for(int i=0;i < items.length;i++) { 
				 tweetSetsArray.add(items[i]);
				 }
			
			 
			builder.setTitle(R.string.twit_twit_settings);
			Log.d("","Tweet Tweet settings");
			TweeterSetsAdapter tweetAdapter = new TweeterSetsAdapter(ApplicationSettingsActivity.getInstance(), tweetSetsArray);
			builder.setAdapter(tweetAdapter, new DialogInterface.OnClickListener() {
				// Row taps only log here; handling of the chosen row is left to the adapter.
				public void onClick(DialogInterface dialog, int item) {
					
					try {
						Log.d(this,"Tweet Tweet settings select");
					}
					catch (Exception e) {}
				}
			});

			builder.setPositiveButton(DigiBooksApplication.getInstance().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// The size is applied after show: the shown window's attributes are copied, then width and
		// height are overridden with 500 and 650 pixels.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.copyFrom(alertDialog.getWindow().getAttributes());
		lp.width = 500;
		lp.height=650;
		alertDialog.getWindow().setAttributes(lp);
	}
	
	public static void postSetAlertDial() {
		
		String[] items = { DigiBooksApplication.getInstance().getString(R.string.post_always), DigiBooksApplication.getInstance().getString(R.string.post_once),
				DigiBooksApplication.getInstance().getString(R.string.post_never) };
		
		// Same dialog as tweetSetAlertDial, with the Facebook title and adapter, and shown at its
		// default size. It also needs the settings screen instance to exist.
		AlertDialog.Builder builder = new AlertDialog.Builder(ApplicationSettingsActivity.getInstance());
		 ArrayList<String> postSetsArray = new ArrayList<String>(); 
		 for(int i=0;i < items.length;i++) { 
			 postSetsArray.add(items[i]);
			 }
		
		 
		builder.setTitle(R.string.fb_post_settings);
		Log.d("","Fb Post settings");
		FacebookPostSettsAdapter fb_postAdapter  = new FacebookPostSettsAdapter(ApplicationSettingsActivity.getInstance(), postSetsArray);
		builder.setAdapter(fb_postAdapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				
				try {
					Log.d(this,"Fb Post settings select");
				}
				catch (Exception e) {}
			}
		});

		builder.setPositiveButton(DigiBooksApplication.getInstance().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

	AlertDialog alertDialog = builder.create();
	alertDialog.show();
	
}
		public static void facebook(String msg, final Activity activ) {
		// Fills the shared session on first use. Without a valid session msg is dropped, and the
		// login-needed dialog appears only if the settings screen is alive.
		if (currentFb == null) {
			currentFb = DigiBooksApplication.getFacebook();
		}
		final Facebook fb = currentFb;
		Log.i("facebook1","facebook1");
		if (!fb.isSessionValid()) { 
			if (ApplicationSettingsActivity.getInstance() != null) {
				DialogFactory.showInfo(ApplicationSettingsActivity.getInstance(), activ.getApplicationContext().getString(R.string.app_name),
						activ.getApplicationContext().getString(R.string.fb_needs_login));
			}
		}else{
			postFB(fb, msg,activ);
		}
	}
		
		/**
		 * Acts as a toggle. A valid session is logged out asynchronously, and the outcome is shown
		 * on the settings screen if it still exists; otherwise authorization starts with
		 * PERMISSIONS.
		 */
		public static void facebookConn(final Activity activ) {
			if (currentFb == null) {
				currentFb = DigiBooksApplication.getFacebook();
			}
			final Facebook fb = currentFb;
			Log.i("facebook1","facebook1");
			if (fb.isSessionValid()) {
				Log.i("facebook2","facebook2");
				final AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(fb);
				Log.i("facebook12","faceboo12");
				// onComplete shows the logout-success text. Every failure callback shows the same
				// logout-error text.
				mAsyncRunner.logout(activ.getApplicationContext(), new AsyncFacebookRunner.RequestListener() {
	                @Override
	                public void onComplete(final String response, final Object state){
		            	if (ApplicationSettingsActivity.getInstance() != null) {
		    				DialogFactory.showInfo(ApplicationSettingsActivity.getInstance(), activ.getApplicationContext().getString(R.string.app_name),
		    						activ.getApplicationContext().getString(R.string.fb_logout_success));
		    			}
					}
	              
	                @Override
	                public void onIOException(final IOException e, final Object state){
	                	if (ApplicationSettingsActivity.getInstance() != null) {
		    				DialogFactory.showInfo(ApplicationSettingsActivity.getInstance(), activ.getApplicationContext().getString(R.string.app_name),
		    						activ.getApplicationContext().getString(R.string.fb_logout_error));
		    			}
					}
	              
	                @Override
	                public void onFileNotFoundException(final FileNotFoundException e, final Object state){
	                	if (ApplicationSettingsActivity.getInstance() != null) {
		    				DialogFactory.showInfo(ApplicationSettingsActivity.getInstance(), activ.getApplicationContext().getString(R.string.app_name),
		    						activ.getApplicationContext().getString(R.string.fb_logout_error));
		    			}
					}
	              
	                @Override
	                public void onMalformedURLException(final MalformedURLException e, final Object state){
	                	if (ApplicationSettingsActivity.getInstance() != null) {
		    				DialogFactory.showInfo(ApplicationSettingsActivity.getInstance(), activ.getApplicationContext().getString(R.string.app_name),
		    						activ.getApplicationContext().getString(R.string.fb_logout_error));
		    			}
					}
	              
	                @Override
	                public void onFacebookError(final FacebookError e, final Object state){
	                	if (ApplicationSettingsActivity.getInstance() != null) {
		    				DialogFactory.showInfo(ApplicationSettingsActivity.getInstance(), activ.getApplicationContext().getString(R.string.app_name),
		    						activ.getApplicationContext().getString(R.string.fb_logout_error));
		    			}
					}
		        });
				
			}else if(!fb.isSessionValid()){
				Log.i("facebook500","facebook500");
					// All listener callbacks are empty, so nothing here reacts to the outcome of
					// the login.
					fb.authorize(activ, PERMISSIONS, new Facebook.DialogListener() {
				@Override
				public void onComplete(Bundle values) {}
				@Override
				public void onFacebookError(FacebookError error) {}
				@Override
				public void onError(DialogError e) {}
				@Override
				public void onCancel() {}
			});
			}
		}
		
		private static void postFB(final Facebook fb, final String msg, final Activity activ) {
			// Opens the stream.publish dialog with msg as its attachment and a fixed prompt. All
			// four listener callbacks are empty, so no result, error or cancel is passed back to
			// the caller.
			Bundle myParams = new Bundle();
               	 Log.i("postFB", "postFB message:"+msg);
					//message
					myParams.putString("user_message_prompt", "Write your comment");
					//attachment
					myParams.putString("attachment", msg);
					
               
                    fb.dialog(activ, "stream.publish", myParams, new Facebook.DialogListener() {
                        @Override
                        public void onFacebookError(final FacebookError error) {
                        }

                        @Override
                        public void onError(final DialogError error) {
                        }

                        @Override
                        public void onComplete(final Bundle bundle) {
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }//postFB
	

		
	
	public static void email(String title, String body, Activity activ) {
		// Html.fromHtml turns the body's HTML markup into styled text for EXTRA_TEXT.
		// createChooser lets the user pick the mail app, under the email string as title.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/html");
		
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body, null, null));
		activ.startActivity(Intent.createChooser(emailIntent, activ.getResources().getString(R.string.email)));
	}

	public static void sms(String msg, Activity activ) {
		try {
			Uri smsDestinationUri = Uri.parse("tel:");
			Intent intent = new Intent(Intent.ACTION_VIEW, smsDestinationUri);
			intent.putExtra("sms_body", msg);
			// Intent.setType clears the data set before it, so the tel: URI is dropped and the
			// intent is resolved by ACTION_VIEW and the SMS type alone. Any exception, such as no
			// app handling it, shows the sms_error dialog.
			intent.setType("vnd.android-dir/mms-sms");
			activ.startActivity(intent);
		} catch (Exception e) {
			DialogFactory.showInfo(activ, activ.getString(R.string.app_name), activ.getString(R.string.sms_error));
		}
	}
	
	/**
	 * Picks the cover and the message. With a book, the cover is the thumbnail URL if non-empty,
	 * otherwise the default logo, and a message is added only when the book's title is non-empty.
	 * Without a book, the default logo is used and the message names bookTitle. Example: a book
	 * with an empty thumbnail and a title gets the logo and a message naming book.getTitle().
	 */
	public static void fbTrickypost(String bookTitle, Context activ, ACSMInfo book){
			Log.d("Tests", "Testing graph API wall post");
			try {
				Bundle parameters = new Bundle();
				String cover="";
				if(book!=null){
					if(book.getThumbnailURL()!=null&&book.getThumbnailURL().length()!=0){
						Log.d("cover=book.getThumbnailURL()", "cover=book.getThumbnailURL()");
						cover=book.getThumbnailURL();
						if(book.getTitle()!= null&& book.getTitle().length()!=0){
                            // With a book present, a message is set only if its title is
                            // non-empty. Without a book, bookTitle is used.
                            parameters.putString("message", "I am reading ''" +book.getTitle()+"'' e-book with "+ activ.getString(R.string.app_name));
						}
					}else{
                        Log.d("cover=Settings.defaultLogo", "cover=Settings.defaultLogo");
                        String defaultLogo = "http://images.bookshop.example/logo-for-twitter_normal.png";
                        cover=defaultLogo;
                        if(book.getTitle()!= null&& book.getTitle().length()!=0){
                            parameters.putString("message", "I am reading ''" +book.getTitle()+"'' e-book with "+ activ.getString(R.string.app_name));
                        }
                    }
				}else{
                    Log.d("cover=Settings.defaultLogo", "cover=Settings.defaultLogo");
                    String defaultLogo = "http://images.bookshop.example/logo-for-twitter_normal.png";
                    cover=defaultLogo;
                    parameters.putString("message", "I am reading ''" +bookTitle+"'' e-book with "+ activ.getString(R.string.app_name));

                }
				if(book!=null){
					Log.d("book.getTitle()", "book.getTitle()"+book.getTitle());
					Log.d("book.getCreator()", "book.getCreator()"+book.getCreator());
				}

				
				// The reply to this request is discarded. The post itself is the POST to me/feed
				// below, with the fixed link, description and the chosen picture.
				currentFb.request("me");
				parameters.putString("link", "http://www.bookshop.example");
				parameters.putString("description", "Sample SaaS eBook Platform");
 				parameters.putString("picture", cover);

				String response = currentFb.request("me/feed", parameters, "POST");
				Log.d("Tests", "got response: " + response);
				// A null, empty or "false" reply counts as failure and leaves no mark. Any other
				// reply stores "posted" under bookTitle plus fbreadingpoststatus, the key
				// toPostOrNotToPost reads in once mode.
				if (response == null || response.equals("") || response.equals("false")) {
                  Log.v("Error", "Blank response");
				}else{
					Log.v("afou pire sosto response kani kai pref storing", "afou pire sosto response kani kai pref storing");
					//Save: the posting was successful 
					SharedPreferences fbprefs = activ.getSharedPreferences("fbprefs",Context.MODE_PRIVATE);
					String TITLE_STRING_fb = bookTitle+"fbreadingpoststatus";
					SharedPreferences.Editor editor = fbprefs.edit();
					Log.v("pref storing to:", "pref storing to:"+"posted");
					Log.v("pref storing sto key:", "pref storing sto key:"+TITLE_STRING_fb);
					editor.putString(TITLE_STRING_fb, "posted");  
					editor.commit();
				}

			} catch(Exception e) {
				// Every exception ends here, including a NullPointerException when currentFb has
				// not been filled yet. In that case nothing is stored and the caller sees no
				// error.
				e.printStackTrace();
			}
	}
	

	/**
	  * Opens the Facebook post dialog if the network and a valid session are available,
	  * otherwise shows an info dialog.
	  * @return true if the post dialog was opened
	  */
	 
	public static boolean fbCheckIfYouCanPostAndPost(String msg, Activity activ){
		// True only when facebook was called with a valid session. A null currentFb gets the
		// login-needed dialog, because this method does not fill it; no network gets the generic
		// failure dialog.
		boolean posted= false;
		if(Settings.isNetworkAvailable()){
			if(currentFb!=null){
				if(currentFb.isSessionValid()){
				
					facebook(msg,activ);
					posted = true;
				}else{
					DialogFactory.showInfo(activ, activ.getApplicationContext().getString(R.string.app_name),
							activ.getApplicationContext().getString(R.string.fb_needs_login));
				}//if Session is valid.
				}else{
					DialogFactory.showInfo(activ, activ.getApplicationContext().getString(R.string.app_name),
									activ.getApplicationContext().getString(R.string.fb_needs_login));
				}
		}else{
			DialogFactory.showInfo(activ, activ.getApplicationContext().getString(R.string.app_name),
					activ.getApplicationContext().getString(R.string.fb_generic_failure));
		}
		return posted;
	}

	
}
