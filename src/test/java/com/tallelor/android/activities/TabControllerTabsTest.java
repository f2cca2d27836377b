/*
 * Robolectric tests of TabControllerActivity's tab host: the six tabs, the buttons and select
 * calls that switch them, the tablet tab bar, the slide-in menu, and flows that start from the
 * home, store and activation screens. A local server answers 200 only for /shop/ followed by the
 * served field, which lets a test decide whether the info or manual page looks new.
 */
package com.tallelor.android.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;
import com.tallelor.android.Settings;
import com.tallelor.android.slidemenu.MenuActivity;
import com.tallelor.evolio.R;

import gr.alverix.android.reader.NativeCalls;
import gr.alverix.android.reader.ReaderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class TabControllerTabsTest {
	private TabControllerActivity tca;
	private TabHost host;
	private HttpServer server;
	private String served = "";

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// 200 only for /shop/ plus served and 404 otherwise, so served picks which page looks
			// new; the body is always v1.
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/shop/" + served) ? 200 : 404, 2);
			ex.getResponseBody().write("v1".getBytes());
			ex.close();
		});
		server.start();
		Settings.cloudServer = "http://127.0.0.1:" + server.getAddress().getPort();
		Settings.store = "shop";
		Settings.IS_TABLET = false;
		// All four ids and passwords start empty in every test.
		Settings.vendorid = Settings.vendorpass = Settings.adobeid = Settings.adobepass = "";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void start() {
		tca = Robolectric.buildActivity(TabControllerActivity.class).setup().get();
		host = tca.getTabHost();
	}

	private Activity tab(Class<? extends Activity> c, String tag) {
		// Builds the activity class from the intent stored as the tab's content.
		return Robolectric.buildActivity(c, shadowOf(shadowOf(host).getSpecByTag(tag)).getContentAsIntent()).setup().get();
	}

	@Test
	public void startsOnSixTabsWithLabelsAndIcons() {
		start();
		String[] tags = { "home", "library", "store", "basket", "info", "settings" };
		int[] labels = { R.string.tab_home, R.string.tab_library, R.string.tab_store, R.string.tab_basket, R.string.tab_info, R.string.tab_settings };
		int[] icons = { R.drawable.tab1, R.drawable.tab2, R.drawable.tab7, R.drawable.tab3, R.drawable.tab10, R.drawable.tab5 };
		for (int i = 0; i < tags.length; i++) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(host).getSpecByTag(tags[i]));
			assertEquals(tca.getString(labels[i]), spec.getIndicatorLabel());
			assertEquals(tags[i], icons[i], shadowOf(spec.getIndicatorIcon()).getCreatedFromResId());
		}
		assertEquals("home", host.getCurrentTabTag());
		// With info or manual served, the info tab's icon becomes tab10n; with neither served, the
		// first loop above finds tab10.
		for (String page : new String[] { "info", "manual" }) {
			served = page;
			start();
			assertEquals(R.drawable.tab10n, shadowOf(shadowOf(shadowOf(host).getSpecByTag("info")).getIndicatorIcon()).getCreatedFromResId());
		}
	}

	@Test
	public void tabViewsButtonsAndSelectCallsSwitchTabs() {
		start();
		int[] ids = { R.id.yourbooks_tab, R.id.yourbooks_btn, R.id.bookscatalog_tab, R.id.bookscatalog_btn, R.id.info_tab,
				R.id.info_btn, R.id.settings_tab, R.id.settings_btn, R.id.home_tab, R.id.home_btn };
		String[] tags = { "library", "store", "info", "settings", "home" };
		for (int i = 0; i < ids.length; i++) {
			// Each click starts from basket so the switch is visible. Ids come in pairs, so index
			// i maps to tags[i / 2]; for example, 3 (bookscatalog_btn) maps to store.
			host.setCurrentTabByTag("basket");
			tca.findViewById(ids[i]).performClick();
			assertEquals(tags[i / 2], host.getCurrentTabTag());
		}
		Runnable[] selects = { tca::selectLibraryTab, tca::selectStoreTab, tca::selectInfoTab, tca::selectSettingsTab,
				tca::selectHomeTab, tca::selectBasketTab };
		for (int i = 0; i < selects.length; i++) {
			selects[i].run();
			// tags has five entries, so the sixth select, basket, is checked by name.
			assertEquals(i < 5 ? tags[i] : "basket", host.getCurrentTabTag());
		}
	}

	@Test
	public void tabletTabBarSlidesInAndMenuKeyToggles() {
		start();
		ViewFlipper flipper = tca.findViewById(R.id.viewFlipper);
		// On a phone, the menu key and showTabBar leave the flipper on child 0.
		tca.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		tca.showTabBar();
		assertEquals(0, flipper.getDisplayedChild());
		Settings.IS_TABLET = true;
		start();
		flipper = tca.findViewById(R.id.viewFlipper);
		// A tablet starts on child 1. The menu key is consumed and shows child 0, and hideTabBar
		// keeps 0.
		assertEquals(1, flipper.getDisplayedChild());
		assertTrue(tca.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals(0, flipper.getDisplayedChild());
		tca.hideTabBar();
		assertEquals(0, flipper.getDisplayedChild());
		tca.showHideTabBar();
		tca.showTabBar();
		// showHideTabBar and then showTabBar end on child 1.
		assertEquals(1, flipper.getDisplayedChild());
		tca.hideTabBar();
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void menuButtonOpensMenuBesidePictureAndPicksTab() {
		start();
		tab(HomeActivity.class, "home").findViewById(R.id.menu_btn).performClick();
		// The start from the home tab's button is recorded on the tab controller, not on the home
		// activity.
		Intent intent = shadowOf(tca).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), intent.getComponent().getClassName());
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
		ImageView picture = menu.findViewById(R.id.menu_picture);
		Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		View inner = tca.findViewById(R.id.inner_content);
		// The menu picture's bitmap matches the size of inner_content, and the picture is shifted
		// right by 80 dp, within 1 px.
		assertEquals(inner.getWidth(), bitmap.getWidth());
		assertEquals(inner.getHeight(), bitmap.getHeight());
		assertEquals(80 * tca.getResources().getDisplayMetrics().density, picture.getTranslationX(), 1);
		ListView list = menu.findViewById(R.id.menu_list);
		assertEquals(tca.getString(R.string.tab_basket), list.getAdapter().getItem(3));
		// Item 3 is the basket label. Picking it switches the tab and finishes the menu, and
		// tapping the picture also finishes the menu.
		shadowOf(list).performItemClick(3);
		assertEquals("basket", host.getCurrentTabTag());
		assertTrue(menu.isFinishing());
		menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
		menu.findViewById(R.id.menu_picture).performClick();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void adobeActivationIsRefusedAndKeepsNoId() {
		Activity a = Robolectric.buildActivity(AdobeIdActivationActivity.class).setup().get();
		((EditText) a.findViewById(R.id.adobe_id)).setText("me@example.com");
		((EditText) a.findViewById(R.id.adobe_pass)).setText("secret");
		a.findViewById(R.id.activate).performClick();
		// The status shows whatever the native activate call returns for the same input, and
		// neither the id nor the password is kept.
		assertEquals(NativeCalls.getNativeCalls().activate("me@example.com", "secret"),
				((TextView) a.findViewById(R.id.activation_status)).getText().toString());
		assertEquals("", Settings.adobeid + Settings.adobepass);
	}

	@Test
	public void readerResultWithoutIdOffersActivationThroughHome() {
		start();
		// The home tab is built here because the activation start is read from
		// HomeActivity.getInstance.
		tab(HomeActivity.class, "home");
		Intent fulfil = new Intent(tca, ReaderActivity.class);
		tca.startActivityForResult(fulfil, ReaderActivity.RESULT_CODE);
		shadowOf(tca).getNextStartedActivity();
		// A reader result of x with no ids stored shows a dialog. Confirming it makes Home start
		// the activation screen with ISWIZARD true.
		shadowOf(tca).receiveResult(fulfil, ReaderActivity.RESULT_CODE, new Intent().putExtra("result", "x"));
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent intent = shadowOf(HomeActivity.getInstance()).getNextStartedActivity();
		assertEquals(AdobeIdActivationActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("ISWIZARD", false));
	}

	@Test
	public void storeTagsButtonOpensTagsForResult() {
		start();
		Activity store = tab(BooksCatalogActivity.class, "store");
		store.findViewById(R.id.tags_btn).performClick();
		ShadowActivity.IntentForResult started = shadowOf(store).getNextStartedActivityForResult();
		assertEquals(TagsActivity.class.getName(), started.intent.getComponent().getClassName());
		// The tags button opens TagsActivity with TagsActivity.REQUEST as its request code.
		assertEquals(TagsActivity.REQUEST, started.requestCode);
	}
}
