package com.tallelor.twitter;

import android.app.Activity;

public class TwitterLoginActivityFinal extends Activity {
}
