package com.tallelor.android.activities;

import android.app.Activity;

public class StoreBasketActivity extends Activity {
}
