/*
 * Shows the menu list beside the bitmap of the main screen that SlideoutActivity.prepare captured,
 * shifted right by the width it stored. Picking a row switches TabControllerActivity to that tab
 * and finishes; tapping the picture only finishes. Either way the menu closes.
 */
package com.tallelor.android.slidemenu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.tallelor.android.activities.TabControllerActivity;
import com.tallelor.evolio.R;

/**
 * The slide-out menu: the tabs' names beside the picture of the main screen, moved aside.
 */
public class MenuActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu);
		ListView list = (ListView) findViewById(R.id.menu_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] {
				getString(R.string.tab_home), getString(R.string.tab_library), getString(R.string.tab_store),
				getString(R.string.tab_basket), getString(R.string.tab_info), getString(R.string.tab_settings) }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TabControllerActivity tabs = TabControllerActivity.getInstance();
				// Same order as the names above.
				switch (position) {
				case 0: tabs.selectHomeTab(); break;
				case 1: tabs.selectLibraryTab(); break;
				case 2: tabs.selectStoreTab(); break;
				case 3: tabs.selectBasketTab(); break;
				case 4: tabs.selectInfoTab(); break;
				case 5: tabs.selectSettingsTab(); break;
				}
				finish();
			}
		});
		ImageView picture = (ImageView) findViewById(R.id.menu_picture);
		// picture and width are static, so prepare must run before this activity starts; without
		// that call the bitmap is null and the offset is 0.
		picture.setImageBitmap(SlideoutActivity.picture);
		picture.setTranslationX(SlideoutActivity.width);
		picture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
