package com.gallatia.utils;

import android.content.Context;

/**
 * The app's waiting dialog: the platform's ProgressDialog, as NetworkUtils.startProgressDialog
 * shows it.
 */
public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Context context) {
		super(context);
	}
}
