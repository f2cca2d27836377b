/*
 * Robolectric tests of TabControllerActivity's downloads, its fulfilment hand-off, stored book
 * ids, launch URI, saved settings and info checks. They run against a local HttpServer that setUp
 * starts on a free port and sets as Settings.cloudServer. The handler picks each reply from the
 * path, so a test steers the outcome by the URL it downloads, then checks the files under de, the
 * latest alert's message and whether a progress dialog is up.
 */
package com.tallelor.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tallelor.android.DigiBooksApplication;
import com.tallelor.android.Settings;
import com.tallelor.android.cloud.Cloud;
import com.tallelor.android.util.ACSMInfo;
import com.tallelor.android.util.DialogFactory;
import com.tallelor.android.util.PublicBookInfo;
import com.tallelor.android.util.SocialSharing;
import com.tallelor.evolio.R;

import gr.alverix.android.reader.ReaderActivity;
import gr.alverix.android.reader.ReadingInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TabControllerDownloadTest {
	/**
	 * Fulfilment token whose title is MyBook; the server returns it for any path ending in .acsm.
	 */
	static final String ACSM = "<fulfillmentToken xmlns='http://ns.adobe.com/adept' xmlns:dc='http://purl.org/dc/elements/1.1/'>"
			+ "<resourceItemInfo><metadata><dc:title>MyBook</dc:title></metadata></resourceItemInfo></fulfillmentToken>";
	HttpServer server;
	String base, info = "v1";
	/**
	 * Counts .epub requests. Each test instance starts at 0, and each download makes two such
	 * requests, as the asserted book2 and book4 contents show.
	 */
	int hits;
	ActivityController<TabControllerActivity> controller;
	TabControllerActivity tca;
	File ext = Environment.getExternalStorageDirectory(), de = new File(ext, "Digital Editions");

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// Reply by path: .acsm gives the token, /shop/info the info field, .epub "book" plus
			// the incremented hit count, and anything else m1.
			String p = ex.getRequestURI().getPath(), body = p.endsWith(".acsm") ? ACSM : p.equals("/shop/info") ? info
					: p.endsWith(".epub") ? "book" + ++hits : "m1";
			if (p.equals("/get"))
				ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"../x.epub\"");
			if (p.equals("/missing"))
				body = "no such book";
			// 404 for /missing, and for /gone.epub whenever the hit count is even, so the second
			// request of each gone.epub download fails.
			ex.sendResponseHeaders(p.equals("/missing") || p.equals("/gone.epub") && hits % 2 == 0 ? 404 : 200, body.length());
			ex.getResponseBody().write(body.getBytes());
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		Settings.cloudServer = base;
		Settings.passedUri = null;
		controller = Robolectric.buildActivity(TabControllerActivity.class).setup();
		tca = controller.get();
	}

	@After
	public void tearDown() {
		DialogFactory.dismissProgressDialog();
		server.stop(0);
	}

	String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	void click(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Idling the main looper runs work the button posted before the test checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	boolean progressShown() {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && d.isShowing())
				return true;
		return false;
	}

	@Test
	public void freeBookIsDownloadedOrErrorShown() throws Exception {
		tca.DownloadAndFullfill(base + "/free.epub");
		assertEquals("book2", new String(Files.readAllBytes(new File(de, "free.epub").toPath())));
		assertEquals(tca.getString(R.string.filedownloaded), message());
		assertFalse(progressShown());
		tca.DownloadAndFullfill(base + "/missing");
		assertTrue(message().contains("ERROR:") && message().contains("no such book"));
		tca.DownloadAndFullfill(base + "/get");
		// The header's ../x.epub name ends in a generic error, and no x.epub appears in ext, the
		// folder above de.
		assertEquals(tca.getString(R.string.generic_librarybook_downloading_error), message());
		assertFalse(new File(ext, "x.epub").exists());
	}

	@Test
	public void existingBookAsksToDownloadAgain() throws Exception {
		tca.DownloadAndFullfill(base + "/free.epub");
		tca.DownloadAndFullfill(base + "/free.epub");
		// A second download of a name already in de asks first. Confirming fetches again, at hits
		// 3 and 4, and overwrites the file with book4.
		assertEquals(tca.getString(R.string.multidownload_alert), message());
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("book4", new String(Files.readAllBytes(new File(de, "free.epub").toPath())));
		assertEquals(tca.getString(R.string.filedownloaded), message());
		tca.DownloadAndFullfill(base + "/free.epub");
		// While that question is open the progress dialog is already up; declining dismisses it.
		assertTrue(progressShown());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(progressShown());
	}

	@Test
	public void failedFreeDownloadIsNotFulfilled() throws Exception {
		tca.DownloadAndFullfill(base + "/gone.epub");
		// The download's second request gets 404: nothing is handed to the reader, no temp.acsm is
		// written and no progress dialog is left open.
		assertNull(shadowOf(tca).getNextStartedActivityForResult());
		assertFalse(new File(ext, "temp.acsm").exists() || progressShown());
		de.mkdirs();
		// An existing empty gone.epub makes the retry ask first. Confirming reaches hits 3 and 4,
		// fails again and still leaves no progress dialog.
		new File(de, "gone.epub").createNewFile();
		tca.DownloadAndFullfill(base + "/gone.epub");
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(progressShown());
	}

	IntentForResult fulfil() {
		tca.DownloadAndFullfill(base + "/token.acsm", "42", "shop", null);
		return shadowOf(tca).getNextStartedActivityForResult();
	}

	@Test
	public void acsmGoesToReaderAndRefusalIsHandled() throws Exception {
		IntentForResult started = fulfil();
		String temp = ext + "/temp.acsm";
		assertEquals("fulfill", started.intent.getStringExtra("command"));
		// The token is saved as temp.acsm in external storage, and the reader is started with
		// command fulfill on that file.
		assertEquals(temp, started.intent.getStringExtra("filename"));
		assertEquals("MyBook", new ACSMInfo(new FileInputStream(temp)).getTitle());
		Intent refusal = new Intent().putExtra("result", "refused");
		Settings.comesFromExternalDrmBookDownloadingNoAdobe = true;
		Settings.passedUriForDrmResumeDld = Uri.parse(base);
		// Until an id and password are set, a refusal with the external-download flag shows the
		// activation prompt. Declining it clears both the flag and the resume URI; once both are
		// set, the reader's own result text is shown instead.
		shadowOf(tca).receiveResult(started.intent, ReaderActivity.RESULT_CODE, refusal);
		assertEquals(tca.getString(R.string.activate_before_try_to_import_drm), message());
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(Settings.comesFromExternalDrmBookDownloadingNoAdobe);
		assertNull(Settings.passedUriForDrmResumeDld);
		Settings.adobeid = "id";
		Settings.adobepass = "pass";
		shadowOf(tca).receiveResult(started.intent, ReaderActivity.RESULT_CODE, refusal);
		assertEquals("refused", message());

		File book = new File(de, "MyBook.epub");
		book.createNewFile();
		// The token's title names the book, so an existing MyBook.epub triggers the question.
		// Confirming deletes it and starts the reader again.
		tca.DownloadAndFullfill(base + "/token.acsm");
		assertEquals(tca.getString(R.string.multidownload_alert), message());
		click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(book.exists());
		assertNotNull(shadowOf(tca).getNextStartedActivityForResult());
	}

	@Test
	public void storeBookIdsSurviveRestart() throws Exception {
		fulfil();
		// restart empties PublicBookInfo's static maps, so the lookups below must come from what
		// store kept elsewhere.
		restart();
		File other = new File(ext, "other.acsm");
		Files.write(other.toPath(), ACSM.replace("MyBook", "Mr. Other").getBytes());
		PublicBookInfo.store("7", "mall", other.getPath());
		restart();
		ReadingInfo book = new ReadingInfo(de + "/MyBook.epub"), second = new ReadingInfo(de + "/Mr. Other.epub");
		assertEquals("42", PublicBookInfo.getBookId(book));
		assertEquals("shop", PublicBookInfo.getBookStore(book));
		assertTrue(PublicBookInfo.isBookFromStore(book));
		assertEquals("mall", PublicBookInfo.getBookStore(second));
		assertTrue(PublicBookInfo.isBookFromStore(second));
		assertFalse(PublicBookInfo.isBookFromStore(new ReadingInfo(de + "/Third.epub")));
		// Matching ignores the extension: de/MyBook without .epub still counts as a store book,
		// while Third was never stored.
		assertTrue(PublicBookInfo.isBookFromStore(new ReadingInfo(de + "/MyBook")));
	}

	void restart() throws Exception {
		for (String name : new String[] { "bookIds", "bookStores" }) {
			Field f = PublicBookInfo.class.getDeclaredField(name);
			f.setAccessible(true);
			((Map<?, ?>) f.get(null)).clear();
		}
	}

	@Test
	public void launchUriIsDownloadedOnceOnFirstCreate() throws Exception {
		File src = new File(ext, "A B C D E.epub");
		Files.write(src.toPath(), "local".getBytes());
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(src));
		// On first create, a file launch URI is copied into de under the same name and passedUri
		// is cleared.
		Robolectric.buildActivity(TabControllerActivity.class, view).setup();
		File copy = new File(de, src.getName());
		assertTrue(copy.exists());
		assertNull(Settings.passedUri);
		copy.delete();
		// Created again with a saved Bundle, the activity does not copy the deleted file back.
		Robolectric.buildActivity(TabControllerActivity.class, view).create(new Bundle());
		assertFalse(copy.exists());
	}

	@Test
	public void settingsSavedOnStopAndLoadedAtStart() {
		Settings.adobeid = "id";
		Settings.page_turn_normal = false;
		SocialSharing.twitterOptionSelected = SocialSharing.POST_ONCE;
		// Pausing and stopping saves these values; the application's onCreate loads them back
		// after they are overwritten.
		controller.pause().stop();
		Settings.adobeid = "";
		Settings.page_turn_normal = true;
		SocialSharing.twitterOptionSelected = null;
		((DigiBooksApplication) RuntimeEnvironment.getApplication()).onCreate();
		assertEquals("id", Settings.adobeid);
		assertFalse(Settings.page_turn_normal);
		assertEquals(SocialSharing.POST_ONCE, SocialSharing.twitterOptionSelected);
	}

	@Test
	public void infoTabRecordsWhatItShowed() {
		Settings.store = "shop";
		assertTrue(Cloud.hasNewInfo("shop"));
		InfoActivity screen = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertEquals("v1", ((TextView) screen.findViewById(R.id.info_text)).getText().toString());
		// Showing the info screen records the current info and leaves no new manual either.
		assertFalse(Cloud.hasNewInfo("shop") || Cloud.hasNewManual("shop"));
		info = "v2";
		assertTrue(Cloud.hasNewInfo("shop"));
		server.stop(0);
		// With the server stopped, an unreachable server counts as no new info.
		assertFalse(Cloud.hasNewInfo("shop"));
	}
}
