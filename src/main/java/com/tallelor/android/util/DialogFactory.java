/*
 * Helpers for the app's dialogs: one shared progress dialog that each new one replaces, a
 * one-button info alert, and a two-button builder.
 */
package com.tallelor.android.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.tallelor.evolio.R;

public class DialogFactory {
	// one progress dialog at a time
	private static ProgressDialog progressDialog;

	public static void showProgressDialog(Context context, String title, String msg) {
		// Dismissing first means the earlier dialog does not drop out of the field while it is
		// still showing.
		dismissProgressDialog();
		progressDialog = ProgressDialog.show(context, title, msg);
	}

	public static void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	public static void showInfo(Context context, String title, String msg) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(R.string.ok, null).show();
	}

	public static AlertDialog.Builder getTwoOptionsDialog(Context context, String title, String msg, String positive,
			String negative, DialogInterface.OnClickListener listener) {
		// One listener serves both buttons, so it must tell them apart by its which argument. The
		// builder comes back unshown, so callers can add to it before show().
		return new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
				.setPositiveButton(positive, listener).setNegativeButton(negative, listener);
	}
}
