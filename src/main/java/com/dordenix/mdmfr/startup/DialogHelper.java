/*
 * Builds and shows a one-button alert with an optional success or failure icon; pressing OK closes
 * the calling activity.
 */
package com.dordenix.mdmfr.startup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dordenix.mdmfr.R;

public class DialogHelper {

	/**
	 * A null success leaves the icon unset. The context must be an Activity, because the OK
	 * handler casts it to one before finishing it.
	 */
	public void showAlert(final Context context, String title, String message, Boolean success) {
		AlertDialog alertDialog = new AlertDialog.Builder(context).create();

		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		if (null != success) {
			alertDialog.setIcon((success) ? R.drawable.success : R.drawable.fail);
		}

		alertDialog.setButton(context.getString(R.string.common_text_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((Activity) context).finish();
			}
		});

		alertDialog.show();
	}

}
