package com.tallelor.android.activities;

import android.app.Activity;

public class MediaViewerActivity extends Activity {
}
