package com.tallelor.android.slidemenu;

import android.app.Activity;

public class MenuActivity extends Activity {
}
