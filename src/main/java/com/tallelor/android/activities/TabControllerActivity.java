/*
 * Hosts the app's six tabbed screens and drives book downloads that start from an incoming link or
 * from other screens. onCreate registers one tab per screen activity and wires the layout's own
 * tab buttons to switch tabs by tag. On a fresh ACTION_VIEW launch it hands the incoming URI to
 * DownloadAndFullfill. DownloadAndFullfill checks the file name taken from the URL, offers a
 * re-download alert through showMultidownloadAlert when the book already exists, and otherwise
 * calls fullFilmentTask. fullFilmentTask saves plain files under Digital Editions, or saves an
 * ACSM as temp.acsm and passes it to ReaderActivity, whose answer comes back in onActivityResult.
 * A static reference to the latest instance lets other screens reach these methods.
 */
package com.tallelor.android.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.ViewFlipper;

import com.tallelor.android.Settings;
import com.tallelor.android.cloud.Cloud;
import com.tallelor.android.cosmobooks.CloudGridActivity;
import com.tallelor.android.slidemenu.MenuActivity;
import com.tallelor.android.slidemenu.SlideoutActivity;
import com.tallelor.android.util.ACSMInfo;
import com.tallelor.android.util.DialogFactory;
import com.tallelor.android.util.Downloader;
import com.tallelor.android.util.Log;
import com.tallelor.android.util.MultiDownloadController;
import com.tallelor.android.util.PublicBookInfo;
import com.tallelor.evolio.R;

import gr.alverix.android.reader.ReaderActivity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

/**
 * Activity for handling the tabs of the AppSwitcher (Home, Books, Store,
 * Basket, Info, Settings)
 * 
 *
 */
public class TabControllerActivity extends TabActivity {
	/**
	 * Tags passed to setCurrentTabByTag. onCreate adds the tabs in this order, so home is index 0.
	 */
	private final String TAB_HOME = "home";
	private final String TAB_LIBRARY = "library";
	private final String TAB_STORE = "store";
	private final String TAB_BASKET = "basket";
	private final String TAB_INFO = "info";
	private final String TAB_SETTINGS = "settings";
	private final String TAB_CLOUD = "globalsearch";
	/**
	 * Set on every onCreate, so getInstance returns the most recently created instance, or null
	 * before the first onCreate.
	 */
	private static TabControllerActivity context;
	/**
	 * Records which child of the view flipper is meant to be showing. Show and hide both call
	 * showNext, so without this flag they would drift out of step. It starts false, so the first
	 * showTabBar on a tablet performs the flip.
	 */
	private boolean tabBarVisible = false;
	/**
	 * Created only on the free-book re-download path. The alert's cancel choice, and every outcome
	 * of fullFilmentTask except the ACSM hand-off, dismiss it when it is showing.
	 */
	public  Dialog reDownloadExtraDialog;
    
	public static TabControllerActivity getInstance(){
		return context;
	}
	
	/**
	 * Starts a book download from a URL. bookId and store are used only when the link is an ACSM,
	 * and the title/author map only for plain files. The shared progress dialog goes up first and
	 * stays up across the alert and the download. Each exit path below, or a later step, is
	 * responsible for closing it.
	 */
	public void DownloadAndFullfill(String url,final String bookId,final String store,final Map<String, String>freeBookTitleAuthorPair){
            DialogFactory.showProgressDialog(this, getString(R.string.app_name), getString(R.string.downloading));
            String filename = null;
            if (url != null) {
                filename = Downloader.getURLFilename(url);
                // A usable name is kept only when it resolves inside Digital Editions. For
                // example, "../x.epub" fails isInsideDir and becomes null, which leads to the
                // generic error message below. Names carrying "ERROR:" pass through unchanged so
                // their text can be shown.
                if (filename != null && !filename.contains("ERROR:")
                        && !isInsideDir(Environment.getExternalStorageDirectory() + "/Digital Editions/", filename)) {
                    filename = null;
                }
                Log.d(this,"DownloadAndFullfill.url="+url);
                Log.d(this,"DownloadAndFullfill.filename="+filename);
            }
            if (filename!=null&&!filename.contains("ERROR:")) {
            	// Any name containing ".acsm" is parsed as an ACSM read from the URL. The parsed
            	// info is used to ask whether the protected book already exists under the
            	// controller's root dir.
            	if(filename.contains(".acsm")){
            		ACSMInfo acsm = new ACSMInfo(Downloader.getURLInputStream(url));
            		if (MultiDownloadController.getController().drmProtectedFileExistsAtPath(acsm,MultiDownloadController.getController().getRootDir())) {

            			// An existing copy is found, so the alert decides whether to download
            			// again. This path returns with the progress dialog still open, and the
            			// alert's handlers close it.
            			showMultidownloadAlert(filename, url, bookId, store,acsm);
            			return;
            		}
            	}else{
            		// Plain files are checked by file name alone.
            		if (MultiDownloadController.getController().freeBookExistsAtPath (filename,MultiDownloadController.getController().getRootDir())) {
            			Log.d("dialog meta apo download again gia free vivlio","dialog meta apo download again gia free vivlio");
            			
      			   // This second, undimmed dialog sits at the bottom while the re-download alert
      			   // is up. It is closed on cancel or when the download in fullFilmentTask ends.
      			   reDownloadExtraDialog = ProgressDialog.show(this, getString(R.string.app_name),getString(R.string.downloading));
                   Window win = reDownloadExtraDialog.getWindow();
                   WindowManager.LayoutParams winParams = win.getAttributes();
                   winParams.gravity = android.view.Gravity.BOTTOM;
                   winParams.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                   win.setAttributes(winParams);
            			// Null ACSM info is passed, so the alert's delete step receives null for a
            			// free book.
            			showMultidownloadAlert(filename, url, bookId, store,null);
            			return;
            		}
            	}
              	if(freeBookTitleAuthorPair!=null){
                  	Log.i("fullFilmentTask", "fullFilmentTask me"+freeBookTitleAuthorPair.get("title")+"kai author"+freeBookTitleAuthorPair.get("author"));
            	}
              	// No existing copy, so the download starts at once. The map is passed on so
              	// fullFilmentTask can forward it to Downloader.
              	fullFilmentTask(filename, url, bookId, store,freeBookTitleAuthorPair);
            	
            }else{
        	// No usable name means nothing is downloaded, so the progress dialog is closed here
        	// before the message is shown.
        	DialogFactory.dismissProgressDialog();
            if(filename!=null){
                if(filename.contains("ERROR:"))
                    DialogFactory.showInfo(this, getString(R.string.app_name), filename);
            }
            else{
                DialogFactory.showInfo(this, getString(R.string.app_name), getString(R.string.generic_librarybook_downloading_error));
            }
            }
	}
	
	/**
	 * Overload for links with no catalogue context, such as the URI the app was opened with. All
	 * optional arguments are null.
	 */
	public void DownloadAndFullfill(String url){
		DownloadAndFullfill(url,null,null,null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        Log.d(this, "onActivityResult: " + resultCode);		
        // Closes the progress dialog that the ACSM path of fullFilmentTask leaves open while the
        // reader fulfils the book.
        DialogFactory.dismissProgressDialog();
		// Only results whose result code equals ReaderActivity.RESULT_CODE are handled. Any other
		// result only closes the progress dialog above.
		if(resultCode == ReaderActivity.RESULT_CODE){
		
			Bundle extras = data.getExtras(); 
	        String resultTxt =extras.getString("result");
			boolean isActivated = false;
			// The app counts as activated when both vendor id and password, or both Adobe id and
			// password, are non-empty. Only then is the reader's result text shown.
			if ((Settings.vendorid.length() != 0 && Settings.vendorpass.length() != 0) || (Settings.adobeid.length() != 0 && Settings.adobepass.length() != 0)) {
				
	           isActivated = true;
	           DialogFactory.showInfo(this, getString(R.string.app_name), resultTxt);
	        }
	        if (!isActivated) {
	            Log.d(this, "onActivityResult:!isActivated");
	        	// Without activation the user can either start activation or cancel. Nothing is
	        	// retried here.
	        	DialogFactory.getTwoOptionsDialog(this, getString(R.string.app_name),getString(R.string.activate_before_try_to_import_drm), getString(R.string.activate_adobe_id), getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {	
							Log.d("choice tabcontroller", "..." + which);
							// Cancel drops the pending external DRM download state in Settings so
							// it is not resumed later.
							if(which == DialogInterface.BUTTON_NEGATIVE){
								Log.d("choice tabcontroller", "ekane to comesFromExternalDrmBookDownloadingNoAdobe kai to allo null");
								Settings.comesFromExternalDrmBookDownloadingNoAdobe=false;
								Settings.passedUriForDrmResumeDld=null;
							}
							if(which == DialogInterface.BUTTON_POSITIVE){
								// Activation is launched from the home tab's activity with
								// ISWIZARD set to true.
								Bundle b = new Bundle();
								b.putBoolean("ISWIZARD", true); //pass it in the bundle
								Intent dial = new Intent().setClass(HomeActivity.getInstance(), AdobeIdActivationActivity.class).putExtras(b);
								HomeActivity.getInstance().startActivity(dial);
							
						}
					}}).show();
			}
			
		}
		
		}

	/**
	 * Tab switchers for other screens, reached through getInstance. Each switches by tag, so they
	 * stay correct if the order in which tabs are added changes.
	 */
	public void selectHomeTab() { 
		getTabHost().setCurrentTabByTag(TAB_HOME);
	}

	public void selectStoreTab() { 
		getTabHost().setCurrentTabByTag(TAB_STORE);
	}
	
	public void selectLibraryTab() {
		getTabHost().setCurrentTabByTag(TAB_LIBRARY);
	}
	
	public void selectInfoTab() {
		getTabHost().setCurrentTabByTag(TAB_INFO);
	}
	
	public void selectSettingsTab() {
		getTabHost().setCurrentTabByTag(TAB_SETTINGS);
	}
		
	public void selectCloudTab() {
		
	}
	public void selectBasketTab() { 
		getTabHost().setCurrentTabByTag(TAB_BASKET);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tabcontroller);

		Log.d(this,"onCreate");
		context = this;
		// Resources object to get Drawables
		Resources res = getResources();

		// The activity TabHost
		TabHost tabHost = getTabHost();

		// Reusable TabSpec for each tab
		TabHost.TabSpec spec; 
		
		// Reusable Intent for each tab
		Intent intent;

		// Create an Intent to launch an HomeActivity for the tab 
		intent = new Intent().setClass(this, HomeActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec(TAB_HOME).setIndicator(getString(R.string.tab_home),  res.getDrawable(R.drawable.tab1)).setContent(intent);
		tabHost.addTab(spec);

		// Create an Intent to launch a LibraryActivity for the tab 
		intent = new Intent().setClass(this, LibraryActivity.class);
		
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec(TAB_LIBRARY).setIndicator(getString(R.string.tab_library), res.getDrawable(R.drawable.tab2)).setContent(intent);
		tabHost.addTab(spec);
		
		// Create an Intent to launch a BooksCatalogActivity for the tab 
		intent = new Intent().setClass(this, BooksCatalogActivity.class);
				
		// Initialize a TabSpec for each tab and add it to the TabHost
    	spec = tabHost.newTabSpec(TAB_STORE).setIndicator(getString(R.string.tab_store), res.getDrawable(R.drawable.tab7)).setContent(intent);
		tabHost.addTab(spec);
		
		// Create an Intent to launch a StoreBasketActivity for the tab 
		intent = new Intent().setClass(this, StoreBasketActivity.class);
			
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec(TAB_BASKET).setIndicator(getString(R.string.tab_basket), res.getDrawable(R.drawable.tab3)).setContent(intent);
		tabHost.addTab(spec);
	
		// Create an Intent to launch an InfoActivity for the tab
		intent = new Intent().setClass(this, InfoActivity.class);
		
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec(TAB_INFO).setIndicator(getString(R.string.tab_info), (!Cloud.hasNewInfo(Settings.store)&&!Cloud.hasNewManual(Settings.store))? res.getDrawable(R.drawable.tab10) : res.getDrawable(R.drawable.tab10n)).setContent(intent);
		tabHost.addTab(spec);

		// Create an Intent to launch an ApplicationSettingsActivity for the tab 
		intent = new Intent().setClass(this, ApplicationSettingsActivity.class);
	
		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec(TAB_SETTINGS).setIndicator(getString(R.string.tab_settings), res.getDrawable(R.drawable.tab5)).setContent(intent);
		tabHost.addTab(spec);
 

		
		// Index 0 is the home tab, the first one added.
		tabHost.setCurrentTab(0);

	
		
		// The layout's own tab views and buttons switch the TabHost by tag. Each view and button
		// pair shares one listener.
		View.OnClickListener homeOCL = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTabHost().setCurrentTabByTag(TAB_HOME);
			}
		};
	
		findViewById(R.id.home_tab).setOnClickListener(homeOCL);
		findViewById(R.id.home_btn).setOnClickListener(homeOCL);
		
		View.OnClickListener booksOCL = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTabHost().setCurrentTabByTag(TAB_LIBRARY);
			}
		};
		
		findViewById(R.id.yourbooks_tab).setOnClickListener(booksOCL);
		findViewById(R.id.yourbooks_btn).setOnClickListener(booksOCL);
		
		View.OnClickListener storeOCL = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTabHost().setCurrentTabByTag(TAB_STORE);
			}
		};
		
		findViewById(R.id.bookscatalog_tab).setOnClickListener(storeOCL);
		findViewById(R.id.bookscatalog_btn).setOnClickListener(storeOCL);
		
		View.OnClickListener infoOCL = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTabHost().setCurrentTabByTag(TAB_INFO);
			}
		};
		
		findViewById(R.id.info_tab).setOnClickListener(infoOCL);
		findViewById(R.id.info_btn).setOnClickListener(infoOCL);
		
		View.OnClickListener settingsOCL = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getTabHost().setCurrentTabByTag(TAB_SETTINGS);
			}
			
		};
		findViewById(R.id.settings_tab).setOnClickListener(settingsOCL);
		findViewById(R.id.settings_btn).setOnClickListener(settingsOCL);
		
		// Only a fresh launch takes the incoming link, so recreating the activity from saved state
		// does not take it again. Settings.passedUri may also have been set elsewhere, and the
		// block below handles it either way.
		if (savedInstanceState == null && Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getData() != null)
			Settings.passedUri = getIntent().getData();
		if(Settings.passedUri!=null){
			Log.d(this,"Settings.passedUri != "+Settings.passedUri);
	        try {
				// Decoding runs before the download so that a percent-encoded file URI names the
				// real path.
				decodeFilePathIfEncoded();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			DownloadAndFullfill(Settings.passedUri.toString());
			// Cleared after use so a later onCreate does not download the same link again.
			Settings.passedUri=null;
		}
		
		// On tablets this reveals the tab bar once at startup. On phones it does nothing.
		showTabBar();
		
	}

	/**
	 * Works only on tablets. The flag makes repeated calls harmless and pairs each showNext with a
	 * real change of state.
	 */
	public void showTabBar() {
		if (!Settings.IS_TABLET || tabBarVisible) return;
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		viewFlipper.setInAnimation(this, R.anim.animate_from_bottom);
		viewFlipper.showNext();
		tabBarVisible = true;
	}

	public void hideTabBar() {
		// Same guard as showTabBar, with the opposite animation. Both methods move to the next
		// child, so the flag alone says which child is meant to show.
		if (!Settings.IS_TABLET || !tabBarVisible) return;
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		viewFlipper.setInAnimation(this, R.anim.animate_to_bottom);
		viewFlipper.showNext();
		tabBarVisible = false;
	}

	/**
	 * Toggles based on the flag and is called when the menu key is pressed.
	 */
	public void showHideTabBar() {
		if (tabBarVisible)
			hideTabBar();
		else
			showTabBar();
	}

	@Override
	protected void onStop() {
		// Settings are written before the superclass stops the activity.
		Settings.saveSettings(this);
		super.onStop();
	}

	/**
	 * Asks whether to download an existing book again. Download again deletes the previous file
	 * through the controller, then runs fullFilmentTask with no title/author map. Any other choice
	 * closes both the extra bottom dialog and the shared progress dialog, which ends the download.
	 */
	private void showMultidownloadAlert(final String filename, final String url,final String bookId,final String store,final ACSMInfo acsm){
		Log.d(this,"showMultidownloadAlert.filename="+filename);
		DialogFactory.getTwoOptionsDialog(this, getString(R.string.app_name),getString(R.string.multidownload_alert), getString(R.string.download_again), getString(R.string.cancel_download),
                new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {	
						Log.d("choice", "..." + which);
						if(which==DialogInterface.BUTTON_POSITIVE){
							Log.d(this,"showMultidownloadAlert.deletePreviousFile="+MultiDownloadController.getController().deletePreviousFile(acsm));
							fullFilmentTask(filename, url, bookId, store,null);
						}else{
							if(reDownloadExtraDialog!=null&&reDownloadExtraDialog.isShowing()){
								Log.i("reDownloadExtraDialog.isShowing()", "reDownloadExtraDialog.isShowing()");
								reDownloadExtraDialog.dismiss();
							}
							DialogFactory.dismissProgressDialog();
						}
							

					}}).show();
	 
	}

	/**
	 * Names ending in .acsm get the koorongSolution suffix. They still contain ".acsm", so the
	 * first branch's final test fails and they reach the ACSM branch, which takes no other name.
	 */
	private void fullFilmentTask(String filename, String url, String bookId,String store, Map<String, String>freeBookTitleAuthorPair) {
		if (filename.toLowerCase().endsWith(".acsm"))
            filename = filename + "?koorongSolution=";

		// Plain files are downloaded under their own name into Digital Editions. A cover is then
		// fetched if the cloud grid or the library screen has one queued.
		if (filename != null && Downloader.downloadUrl(url, Environment.getExternalStorageDirectory() + "/Digital Editions/", filename,freeBookTitleAuthorPair) && !filename.contains(".acsm")) {
			Log.d(this,"url1="+url);
			DialogFactory.dismissProgressDialog();
            Log.d(this,"DownloadAndFullfill.File download complete");
                String thumbExt;
	            // The cloud grid's pending cover is used ahead of the library's. Whichever is used
	            // is then marked used, so it is not applied to a later book.
	            if(CloudGridActivity.getInstance_2()!=null&&CloudGridActivity.getInstance_2().getLastDownloadThumb()!=null){
	                Log.d("Downloader","DownloadingLastThumb(f)="+CloudGridActivity.getInstance_2().getLastDownloadThumb());
	                // The cover's extension is the text after the last dot of its URL, and the
	                // cover is saved next to the book. For example, book "b.epub" with cover
	                // ".../c.jpg" gives "b.epub.jpg".
	                thumbExt=CloudGridActivity.getInstance_2().getLastDownloadThumb().substring(CloudGridActivity.getInstance_2().getLastDownloadThumb().lastIndexOf(".")+1);
	                // The cover name gets the same inside-dir check as the book. A name that fails
	                // it is not downloaded, but the pending cover is still marked used.
	                if (isInsideDir(Environment.getExternalStorageDirectory() + "/Digital Editions/", filename+"."+thumbExt))
	                    Downloader.downloadUrl(CloudGridActivity.getInstance_2().getLastDownloadThumb(),Environment.getExternalStorageDirectory() + "/Digital Editions/",filename+"."+thumbExt,null);
	            	CloudGridActivity.getInstance_2().usedLastDownloadThumb();
	            }else if(LibraryActivity.getInstance() != null&&LibraryActivity.getInstance().getLastDownloadThumb()!=null){
	                Log.d("Downloader","DownloadingLastThumb(f)="+LibraryActivity.getInstance().getLastDownloadThumb());
	                thumbExt=LibraryActivity.getInstance().getLastDownloadThumb().substring(LibraryActivity.getInstance().getLastDownloadThumb().lastIndexOf(".")+1);
	               if(freeBookTitleAuthorPair!=null){
	                   	Log.i("fullFilmentTask", "fullFilmentTask me"+freeBookTitleAuthorPair.get("title")+"kai author"+freeBookTitleAuthorPair.get("author"));
	             	}
	                // Same check on the library path. Here the title/author map is also forwarded
	                // with the cover download.
	                if (isInsideDir(Environment.getExternalStorageDirectory() + "/Digital Editions/", filename+"."+thumbExt))
	                    Downloader.downloadUrl(LibraryActivity.getInstance().getLastDownloadThumb(),Environment.getExternalStorageDirectory() + "/Digital Editions/",filename+"."+thumbExt,freeBookTitleAuthorPair);
	            	LibraryActivity.getInstance().usedLastDownloadThumb();
	            }
				DialogFactory.showInfo(this,getString(R.string.app_name),getString(R.string.filedownloaded));

			if(reDownloadExtraDialog!=null&&reDownloadExtraDialog.isShowing()){
				Log.i("reDownloadExtraDialog.isShowing()", "reDownloadExtraDialog.isShowing()");
				reDownloadExtraDialog.dismiss();
				
			}
			}else if (filename.contains(".acsm") && url != null&& Downloader.downloadUrl(url, "" + Environment.getExternalStorageDirectory(), "temp.acsm",null)) {
                if(bookId!=null && store!=null)
                    PublicBookInfo.store(bookId, store, Environment.getExternalStorageDirectory()+"/temp.acsm");
                Log.d(this,"DownloadAndFullfill.url2="+url);
            	// The reader is told to fulfil the saved file. The progress dialog stays up until
            	// onActivityResult closes it.
            	Intent myIntent = new Intent().setClass(this, ReaderActivity.class);
    			myIntent.putExtra("command", "fulfill" );
    			myIntent.putExtra("filename", Environment.getExternalStorageDirectory()+"/temp.acsm");
    			startActivityForResult(myIntent, ReaderActivity.RESULT_CODE); 
    				Log.d(this,"DownloadAndFullfill.ACSM Download complete");
			}else{
				// A failed download closes both dialogs and is only logged, so the user sees no
				// message here.
				DialogFactory.dismissProgressDialog();
				if(reDownloadExtraDialog!=null&&reDownloadExtraDialog.isShowing())
					reDownloadExtraDialog.dismiss();
				Log.e(this,"DownloadAndFullfill.ERROR downloading book from url="+url);
		
			}
	}
	
	
	/**
	 * Compares canonical paths so that ".." and links are resolved before the test. With dir
	 * "/sdcard/Digital Editions/": "a.epub" gives ".../Digital Editions/a.epub" and passes, "../x"
	 * gives "/sdcard/x" and fails, and an empty name resolves to the dir itself and fails because
	 * the separator is missing. An IOException counts as outside.
	 */
	private static boolean isInsideDir(String dir, String name) {
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir, name).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public void decodeFilePathIfEncoded() throws UnsupportedEncodingException {
	    	boolean isEncoded = false;
	    	// Only the part after the last '/' is inspected. The '%' count is the length lost when
	    	// they are removed. For example, "a%20b%20c%20d%20e.epub" loses 4 and counts as
	    	// encoded, while "a%20b%20c%20d.epub" loses 3 and does not.
	    	String testString = Settings.passedUri.toString().substring(Settings.passedUri.toString().lastIndexOf("/")+1);
	    	int firstCount=testString.length();
	    	
	    	int secondCount=testString.replaceAll("%", "").length();
	    	// more than three '%' characters in the last path segment is taken as URL encoding
	    	if(firstCount - secondCount > 3){Log.e(this,"isencoded");isEncoded = true;}
	    	if(Settings.passedUri.toString().toLowerCase().startsWith("file://") && isEncoded){
	    		// The whole URI string is decoded, not just the inspected segment. URLDecoder also
	    		// turns each '+' into a space.
	    		Settings.passedUri = Uri.parse( URLDecoder.decode(Settings.passedUri.toString()) );  
	    		Log.e(this,"exo decoded:"+Settings.passedUri);
	    	}
	    	
	    }
	/**
	 * Converts 80dp to pixels for this screen, for example 160 px at density 2.0. It prepares the
	 * slide-out against the inner_content view with that width, then opens the menu screen with
	 * the window transition turned off.
	 */
	public void menuButtonPressed() {
		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
		SlideoutActivity.prepare(TabControllerActivity.this, R.id.inner_content, width);
		startActivity(new Intent(TabControllerActivity.this, MenuActivity.class));
		overridePendingTransition(0, 0);

	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed here to toggle the tab bar. All other keys keep the default
        // handling.
        boolean so = false;
        Log.d(this,"onKeyDown:"+keyCode);
        if (keyCode == KeyEvent.KEYCODE_MENU) {
    		showHideTabBar();
        	so = true;
        } else {
        	so = super.onKeyDown(keyCode, event);
        }
        return so;
	}

}
