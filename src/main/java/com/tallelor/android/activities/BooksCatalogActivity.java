package com.tallelor.android.activities;

import android.app.Activity;

public class BooksCatalogActivity extends Activity {
}
