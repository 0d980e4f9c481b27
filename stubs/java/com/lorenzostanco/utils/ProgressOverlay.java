package com.lorenzostanco.utils;

import android.app.ProgressDialog;
import android.content.Context;

/** Stand-in for com.lorenzostanco.utils.ProgressOverlay (not served): a plain indeterminate progress dialog. */
public class ProgressOverlay {
	public static ProgressDialog show(Context context, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setIndeterminate(true);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
}
