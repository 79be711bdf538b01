/*
 * Stand-in for Samsung's EnterpriseLicenseManager (see
 * android.app.enterprise.EnterpriseDeviceManager). Activation needs Samsung's license server,
 * so every activation is refused: the status broadcast reports failure with a non-zero error
 * code, and the license stays inactive.
 */
package android.app.enterprise.license;

import android.content.Context;
import android.content.Intent;

public class EnterpriseLicenseManager {
	public static final int ERROR_NONE = 0;

	private final Context context;

	private EnterpriseLicenseManager(Context context) {
		this.context = context;
	}

	public static EnterpriseLicenseManager getInstance(Context context) {
		return new EnterpriseLicenseManager(context);
	}

	public void activateLicense(String key) {
		context.sendBroadcast(new Intent("edm.intent.action.license.status")
				.putExtra("edm.intent.extra.license.status", "fail")
				.putExtra("edm.intent.extra.license.errorcode", 201));
	}
}
