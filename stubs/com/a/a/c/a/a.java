/*
 * Stand-in for the Knox (csdk) license activation of an outside library that this project does
 * not have. Activation needs the Knox license server, so it always refuses: the status broadcast
 * reports failure with a non-zero error code.
 */
package com.a.a.c.a;

import android.content.Context;
import android.content.Intent;

public class a {

	public static void a(Context context) {
		context.sendBroadcast(new Intent("edm.intent.action.knox_license.status")
				.putExtra("edm.intent.extra.knox_license.status", "fail")
				.putExtra("edm.intent.extra.knox_license.errorcode", 201));
	}
}
