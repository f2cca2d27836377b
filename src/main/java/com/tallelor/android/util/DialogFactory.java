package com.tallelor.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogFactory {
	public static void showProgressDialog(Context context, String title, String msg) {
	}

	public static void dismissProgressDialog() {
	}

	public static void showInfo(Context context, String title, String msg) {
	}

	public static AlertDialog.Builder getTwoOptionsDialog(Context context, String title, String msg, String positive,
			String negative, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context);
	}
}
