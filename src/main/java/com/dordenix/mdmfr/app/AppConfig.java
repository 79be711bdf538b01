package com.dordenix.mdmfr.app;

import android.content.Context;

import com.dordenix.mdmfr.R;

/**
 * Login server and account settings. The three values below are placeholders: this project has
 * no real account or key, and a deployment sets its own.
 */
public class AppConfig {
	public static String decryptionKey = "change-me";
	public static String loginEmail = "user@example.com";
	public static String loginPassword = "change-me";

	/**
	 * The setting "login_url": a preference when one is stored, otherwise the string resource.
	 */
	public static String getLoginUrl(Context context) {
		String url = AppController.getStringPreference(context, "login_url");
		return url.isEmpty() ? context.getString(R.string.login_url) : url;
	}
}
