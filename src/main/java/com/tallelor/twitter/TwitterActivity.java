package com.tallelor.twitter;

import android.app.Activity;

public class TwitterActivity extends Activity {
}
